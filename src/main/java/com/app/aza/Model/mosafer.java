package com.app.aza.Model;

/**
 * A passenger row of mosaferAdapter, which binds no field of it.
 */
public class mosafer {
}
