package br.com.lordetia.esmeralda.events;

/**
 * The team members or their journeys changed, so lists showing them must reload.
 */
public class RefreshTeamMembersListEvent {
}
