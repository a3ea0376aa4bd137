/*
 * Holds a start and an end as long values, set through the two-argument constructor or through
 * setters after the no-argument constructor.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

public class ValidTime implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private long start;
    private long end;
    
    /**
     * Leaves both values at zero until they are set.
     */
    public ValidTime(){}
    
    public ValidTime(long start, long end) {
        super();
        this.start = start;
        this.end = end;
    }
    
    public long getStart() {
        return start;
    }
    public void setStart(long start) {
        this.start = start;
    }
    public long getEnd() {
        return end;
    }
    public void setEnd(long end) {
        this.end = end;
    }
}
