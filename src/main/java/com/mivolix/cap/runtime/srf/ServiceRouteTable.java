package com.mivolix.cap.runtime.srf;

import com.mivolix.cap.runtime.configure.entry.ServiceType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent a service route table, which detail a port forwarding information for a specific port.
 */
@Deprecated
public class ServiceRouteTable implements Serializable
{
    //Service port
    private int port;

    //Service type
    private ServiceType type;

    //Service route frame
    private ServiceRouteFrame frame;

    //Service route items
    private Map<String, ServiceRouteItem> items = new HashMap<String, ServiceRouteItem>();

    /*------[ Service Table Getter/Setter ]-------------------------------------------------------------------------------*/

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    /**
     * The live map is returned, so callers change the table's items directly.
     */
    public Map<String, ServiceRouteItem> getItems() {
        return items;
    }

    /**
     * Returns null when no item has that name.
     */
    public ServiceRouteItem getItem(String sName) {
        return items.get(sName);
    }


    /*------[ Service Frame Getter/Setter ]--------------------------------------------------------------------------*/

    public ServiceRouteFrame getFrame() {
        return frame;
    }

    public void setFrame(ServiceRouteFrame frame) {
        this.frame = frame;
    }

    @Override
    public String toString() {
        // The frame's text includes its items, so this output repeats item details.
        return "ServiceRouteTable{" +
            "port=" + port +
            ", type=" + type +
            ", frame=" + frame +
            ", items=" + items +
            '}';
    }
}
