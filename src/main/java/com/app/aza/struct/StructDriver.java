package com.app.aza.struct;

/**
 * A nurse that a request is offered to (from nearbyreg).
 */
public class StructDriver {
    public String pushe;
    public String regID;
    public String name;
    public long id;
}
