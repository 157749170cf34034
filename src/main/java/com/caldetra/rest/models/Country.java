/*
 * Plain holder of a country's name and codes; with no annotations, any Gson mapping uses the field
 * names as keys.
 */
package com.caldetra.rest.models;

import java.io.Serializable;

public class Country implements Serializable {
    public String name;
    public String code;
    public String alpha2Code;
}
