/*
 * Keeps a map from names to RouteInfo, together with the IP and creation time of the table and a
 * status that callers set. Map access is synchronized on the table. The Spring context is
 * transient, so a serialized copy comes back without it.
 */
package com.mivolix.cap.runtime.srf;

import com.mivolix.cap.runtime.structure.RouteInfo;
import com.mivolix.cap.runtime.structure.RouteStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Route table
 */

@Deprecated
public class RouteTable implements Serializable
{
     /*------[ Fields ]---------------------------------------------------------------------------------------------------*/

    private transient GenericApplicationContext context;

    private Date generateDate;          //Generate date

    private RouteStatus status;         //Status for route table.

    private String ip;

    private Map<String, RouteInfo> table = new HashMap<String, RouteInfo>();

     /*------[ Constructor ]----------------------------------------------------------------------------------------------*/

    public RouteTable(GenericApplicationContext context, String ip) {
        this.context = context;
        // The creation time is fixed here and has no setter.
        this.generateDate = new Date();
        this.ip = ip;
    }

     /*------[ Route Table Methods ]--------------------------------------------------------------------------------------*/

    public synchronized RouteInfo getRouteInfo(String name) {
        return table.get(name);
    }

    public synchronized void addRouteInfo(String name, RouteInfo info) {
        table.put(name, info);
    }

    public synchronized int count() {
        return table.size();
    }

    /**
     * Returns a view backed by the map, so names added later appear in it.
     */
    public synchronized Iterable<String> names() {
        return table.keySet();
    }

    /**
     * Like names, this is a live view of the map's values rather than a copy.
     */
    public synchronized Iterable<RouteInfo> routes() {
        return table.values();
    }

     /*------[ Properties ]-----------------------------------------------------------------------------------------------*/

    public Date getGenerateDate() {
        return generateDate;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    public void setContext(GenericApplicationContext context) {
        this.context = context;
    }

    public RouteStatus getStatus() {
        return status;
    }

    public void setStatus(RouteStatus status) {
        this.status = status;
    }

    public String getIp() {
        return ip;
    }

}
