/*
 * Holds a single presenceChanged flag; Lombok's @Data generates its accessors and equals.
 */
package com.ralvera.android.app;

import lombok.Data;

@Data
public class OnBoardedUserGuiding {
    private boolean presenceChanged;
}
