/*
 * Holds one presence-changed flag; Lombok @Data generates accessors, equality and toString.
 */
package com.ralvera;

import lombok.Data;

@Data
public final class OnBoardedUserGuiding {

    public boolean presenceChanged;
}
