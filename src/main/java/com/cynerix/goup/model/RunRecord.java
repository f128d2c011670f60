/*
 * Pairs a start time with a list of float values; the list reference is stored as given.
 */
package com.cynerix.goup.model;

import java.util.Date;
import java.util.List;

public class RunRecord {
    public Date startTime;
    public List<Float> values;
    
    public RunRecord(Date startTime, List<Float> values) {
        this.startTime = startTime;
        this.values = values;
    }
}
