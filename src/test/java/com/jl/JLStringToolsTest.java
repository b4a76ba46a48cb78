/*
 * Checks that humpToLine puts an underscore before each capital and leaves lowercase words
 * unchanged.
 */
package com.jl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JLStringToolsTest {

    @Test
    void humpToLineSplitsAtCapitalsOnly() {
        assertEquals("book_shelf", JLStringTools.humpToLine("bookShelf"));
        assertEquals("book", JLStringTools.humpToLine("book"));
    }
}
