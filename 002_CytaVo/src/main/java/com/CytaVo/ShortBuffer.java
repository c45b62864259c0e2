package com.CytaVo;

//==============================================================================
//ShortBuffer - pre-allocated array of 5-short entries

public final class ShortBuffer {
    protected short[] data; // packed entries, 5 shorts each
    protected int count; // number of valid entries in data[]
    public ShortBuffer(final int n) {
        // Room for n entries of 5 shorts each, so n = 8 gives 40 shorts; count starts empty.
        this.data = new short[n * 5];
        this.count = 0;
    }
}
