package com.app.aza.struct;

/**
 * A row of the waiting list (from give_waiting or give_waiting_driver).
 */
public class StructTask {
    public String id;
    public String nam1;
    public String nam2;
    public String done;
    public String peyk_id;
    public String kind_vehicle;
}
