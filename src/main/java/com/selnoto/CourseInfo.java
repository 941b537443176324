/*
 * Labels a course number for display: the "COURSE" resource text, a colon and the number, e.g.
 * course 2 ends in ": 2"; any negative course shows as "-".
 */
package com.selnoto;

import com.selnoto.util.ResourceBundle;

public class CourseInfo {
    
    private ResourceBundle resource;
    private int course;
    
    public CourseInfo(ResourceBundle resource, int course) {
        this.resource = resource;
        this.course = course;
    }    

    public int getCourse() {
        return course;
    }

    public String toString() {
        if (course < 0) {
            return "-";
        }
        return (resource.getString("COURSE") + ": " + course);
    }
}
