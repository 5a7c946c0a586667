/*
 * Parses positive integer ids from text and maps a journey id, or a message id when there is no
 * journey, onto a notification id.
 */
package br.com.lordetia.esmeralda.gcm;

public final class JourneyEditionRequestNotificationUtils {

    private static final long NOTIFICATION_ID_OFFSET = 1_000_000_000L;
    private static final long NOTIFICATION_ID_SHIFT = 11_400_000L;

    private JourneyEditionRequestNotificationUtils() {
    }

    /**
     * Example: " 7 " gives 7, while "0", "-3", "abc" or blank give null.
     */
    public static Integer parsePositiveInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Example: journeyId 42 gives 11,400,042, while no journey and messageId 5 gives 1,000,000,005
     * + 11,400,000 = 1,011,400,005.
     */
    public static int getNotificationId(int messageId, Integer journeyId) {
        long base = journeyId != null ? journeyId : NOTIFICATION_ID_OFFSET + messageId;
        return (int) (base + NOTIFICATION_ID_SHIFT);
    }
}
