package com.dalvavo.port;

public final class R
{
    private R()
    {
    }
}
