package com.tangosol.net;

/**
* Stand-in for a member of the cluster (see README); the stand-in cluster has this JVM alone.
*/
public class Member
    {
    }
