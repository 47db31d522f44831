/*
 * Reads the cache settings from ipu-cache.xml on the class path and answers lookups by cache name.
 * The file is parsed on the first lookup, and each cache element becomes a map holding its type,
 * its server list and its attr map. Every public getter goes through the synchronized
 * getCacheEntity, so the load runs once and all threads share the same parsed result. A name that
 * is not configured gives null from every getter rather than an exception. A missing file or bad
 * XML surfaces as an exception from that first lookup.
 */
package com.ai.ipu.cache.config;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 缓存配置：读取类路径上的ipu-cache.xml，格式为
 * &lt;caches&gt;&lt;cache name="" type=""&gt;&lt;server ip="" port=""/&gt;&lt;attr name="" value=""/&gt;&lt;/cache&gt;&lt;/caches&gt;
 */
public class IpuCacheConfig {
    public static final String CONFIG_FILE = "ipu-cache.xml";

    // 缓存名 -> {type, servers, attrs}
    private static Map<String, Map<String, Object>> caches;

    private IpuCacheConfig() {
    }

    public static String getCacheType(String cacheName) throws Exception {
        Map<String, Object> cache = getCacheEntity(cacheName);
        // Null either for an unknown name or for a cache element written without a type attribute.
        return cache == null ? null : (String) cache.get("type");
    }

    @SuppressWarnings("unchecked")
    public static String getCacheAttr(String cacheName, String attrName) throws Exception {
        Map<String, Object> cache = getCacheEntity(cacheName);
        // load always stores an attrs map, so only the cache lookup needs a null check; an unknown
        // attribute name also gives null.
        return cache == null ? null : ((Map<String, String>) cache.get("attrs")).get(attrName);
    }

    public static String getCacheDefaultAttr(String cacheName, String attrName, String defaultValue)
            throws Exception {
        String value = getCacheAttr(cacheName, attrName);
        // Only a missing attr element falls back to the default. DOM getAttribute returns "" for
        // an absent attribute, so &lt;attr name="x"/&gt; yields "" here, not defaultValue.
        return value == null ? defaultValue : value;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        Map<String, Object> cache = getCacheEntity(cacheName);
        // Never null for a configured cache: a cache element with no server children gives an
        // empty list.
        return cache == null ? null : (List<Map<String, String>>) cache.get("servers");
    }

    /**
     * 缓存的配置，未配置的缓存名返回null
     */
    public static synchronized Map<String, Object> getCacheEntity(String cacheName) throws Exception {
        // Lazy load inside the synchronized method, so concurrent first callers cannot parse the
        // file twice.
        if (caches == null) {
            caches = load();
        }
        return caches.get(cacheName);
    }

    private static Map<String, Map<String, Object>> load() throws Exception {
        Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
        // The stream is closed by try-with-resources even when parsing fails.
        try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                throw new FileNotFoundException(CONFIG_FILE);
            }
            // getElementsByTagName searches all descendants, so cache elements are found at any
            // depth, not just directly under caches.
            NodeList cacheNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("cache");
            for (int i = 0; i < cacheNodes.getLength(); i++) {
                Element cacheNode = (Element) cacheNodes.item(i);
                List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
                // Also a descendant search. A server without ip or port is stored with "" for it,
                // because DOM getAttribute returns the empty string for absent attributes.
                NodeList serverNodes = cacheNode.getElementsByTagName("server");
                for (int j = 0; j < serverNodes.getLength(); j++) {
                    Element serverNode = (Element) serverNodes.item(j);
                    Map<String, String> server = new HashMap<String, String>();
                    server.put("ip", serverNode.getAttribute("ip"));
                    server.put("port", serverNode.getAttribute("port"));
                    servers.add(server);
                }
                Map<String, String> attrs = new HashMap<String, String>();
                NodeList attrNodes = cacheNode.getElementsByTagName("attr");
                for (int j = 0; j < attrNodes.getLength(); j++) {
                    Element attrNode = (Element) attrNodes.item(j);
                    // If two attr elements share a name, the later one replaces the earlier one.
                    attrs.put(attrNode.getAttribute("name"), attrNode.getAttribute("value"));
                }
                Map<String, Object> cache = new HashMap<String, Object>();
                // 未配置type时为null，由CacheFactory按redis处理
                if (cacheNode.hasAttribute("type")) {
                    cache.put("type", cacheNode.getAttribute("type"));
                }
                cache.put("servers", servers);
                cache.put("attrs", attrs);
                // If two cache elements share a name, the later one wins; a cache element without
                // a name is stored under "".
                result.put(cacheNode.getAttribute("name"), cache);
            }
        }
        return result;
    }
}
