/*
 * Two integer coordinates, both marked Expose and Serializable, so Gson set to require Expose
 * still writes them.
 */
package com.mivolix.cap.runtime.testsvc;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Point implements Serializable {
    @Expose
    public int x;
    @Expose
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
