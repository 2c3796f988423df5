package com.tangosol.net.partition;

import java.util.BitSet;

/**
* Stand-in for the data-grid library's set of partitions (see README).
*/
public class PartitionSet
    {
    public PartitionSet(int cPartitions)
        {
        mcPartitions = cPartitions;
        mBits        = new BitSet(cPartitions);
        }

    public void fill()
        {
        mBits.set(0, mcPartitions);
        }

    public boolean contains(int nPartition)
        {
        return mBits.get(nPartition);
        }

    private final int mcPartitions;

    private final BitSet mBits;
    }
