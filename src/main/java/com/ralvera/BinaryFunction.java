/*
 * Declares a two-argument function, apply2, with one result.
 */
package com.ralvera;

public interface BinaryFunction<I1, I2, O> {
    O apply2(I1 input1, I2 input2);
}
