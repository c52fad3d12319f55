/*
 * Three moderation states, each paired with an integer code from 0 to 2.
 */
package com.jaldeza.content;

public enum ModerationStatus {
    UNMODERATED(0), APPROVED(1), DENIED(2);

    private final int code;
    private ModerationStatus(int pCode) { code = pCode;}
}
