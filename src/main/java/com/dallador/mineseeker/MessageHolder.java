package com.dallador.mineseeker;

/**
 * Placeholder for a String.
 *
 *
 */
final class MessageHolder {
    /**
     * Null until assigned, so readers must handle a null text.
     */
    protected String text = null;
    public MessageHolder(String message) {
    }
}
