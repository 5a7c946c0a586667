/*
 * Outgoing request that asks for journey time edits for one team member. fromDraft copies each
 * draft entry, field by field, into an immutable Entry that holds a journey id, a status and the
 * old and new UTC times. It then packs the member id, the reason and the entries into the body.
 * The fields are final and have only Lombok-generated getters, so the body cannot change after it
 * is built.
 */
package br.com.lordetia.esmeralda.rest.models;

import br.com.lordetia.esmeralda.temp_rory.jornada.journey_history.JourneyEditDraft;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public final class JourneyEditionRequestBody
{
    /**
     * Boxed types let any of the four values be null when the draft has no value for it.
     */
    @AllArgsConstructor
    @Getter
    public static final class Entry
    {
        private final Integer journeyId;
        private final Integer status;
        private final Long oldTimeUtc;
        private final Long newTimeUtc;
    }

    @Getter
    private final int employeeId;
    @Getter
    private final String reason;
    @Getter
    private final List<Entry> entries;

    /**
     * Keeps the draft's entry order. A draft with no entries yields a body with an empty list, not
     * null.
     */
    public static JourneyEditionRequestBody fromDraft(JourneyEditDraft draft)
    {
        final List<Entry> entries = new ArrayList<>();

        for (final JourneyEditDraft.Entry entry: draft.getEntries())
            entries.add(new Entry(
                entry.getJourneyId(),
                entry.getStatus(),
                entry.getOldTimeUtc(),
                entry.getNewTimeUtc()
            ));

        return new JourneyEditionRequestBody(draft.getTeamMemberId(), draft.getReason(), entries);
    }
}
