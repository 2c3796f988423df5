package com.tangosol.net;

/**
* Stand-in for the cluster (see README): this JVM is its only member.
*/
public class Cluster
    {
    public Member getLocalMember()
        {
        return mMember;
        }

    private final Member mMember = new Member();
    }
