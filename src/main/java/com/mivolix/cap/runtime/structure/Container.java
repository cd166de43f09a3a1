/*
 * Keeps a process-wide registry of RouteTable objects keyed by namespace, plus a second map from
 * service alias to namespace. Both live in static HashMaps, and every method is synchronized on
 * the class. Alias lookups and removals first resolve the alias to a namespace, then act on the
 * table map. clear destroys each table's Spring context before emptying the tables, and it keeps
 * the alias entries.
 */
package com.mivolix.cap.runtime.structure;

import com.mivolix.cap.runtime.srf.RouteTable;

import java.io.Serializable;
import java.util.HashMap;

import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 仓库,存放{@see RouteTable}
 */
@Deprecated
public class Container implements Serializable {
	
	/**
	 * Tables are keyed by namespace. aliases maps an alias to a namespace, so alias lookups go
	 * through both maps.
	 */
	private static HashMap<String, RouteTable> pool = new HashMap<String, RouteTable>();
	private static HashMap<String, String> aliases = new HashMap<String, String>();
	
	public synchronized static RouteTable getRouteTable(String namespace) {
		return pool.get(namespace);
	}
	
	public synchronized static void addRouteTable(String namespace, RouteTable table) {
		pool.put(namespace, table);
	}

	/**
	 * The namespace comes first in the arguments, but the alias becomes the key, so a repeated
	 * alias is remapped to the newer namespace.
	 */
	public synchronized static void setAlia(String namespace, String serviceAlias) {
		aliases.put(serviceAlias, namespace);
	}
	
	/**
	 * Returns null when the alias is unknown, maps to blank text, or points at a namespace whose
	 * table was removed.
	 */
	public synchronized static RouteTable getRouteTableByAlias(String alias) {
		String namespace = Container.aliases.get(alias);
		if (StringUtils.hasText(namespace) && pool.containsKey(namespace)) {
			return pool.get(namespace);
		}
		return null;
	}
	
	/**
	 * 销毁一张指定的路由表
	 * @param namespace
	 */
	public synchronized static RouteTable removeRouteTable(String namespace) {
		return pool.remove(namespace);
	}
	
	/**
	 * Removes only the table; the alias entry stays in aliases.
	 */
	public synchronized static RouteTable removeRouteTableByAlias(String serviceAlias) {
		String namespace = Container.aliases.get(serviceAlias);
		if (StringUtils.hasText(namespace) && pool.containsKey(namespace)) {
			return pool.remove(namespace);
		}
		return null;
	}

	/**
	 * 判断仓库中是否存在指定的路由表
	 * @param namespace
	 */
	public synchronized static boolean contains(String namespace) {
		return pool.containsKey(namespace);
	}
	
	/**
	 * Returns the map's live values view, so later additions and removals show through it.
	 */
	public synchronized static Iterable<RouteTable> tables(){
		return pool.values();
	}
	
	public synchronized static Iterable<String> categories(){
		return pool.keySet();
	}

	/**
	 * 获取路由表数量
	 */
	public synchronized static int count() {
		return pool.size();
	}
	
	public synchronized static void clear(){
		for(RouteTable rt : tables()){
			GenericApplicationContext context = rt.getContext();
			if(context != null)
				context.destroy();
		}
		pool.clear();
	}
}
