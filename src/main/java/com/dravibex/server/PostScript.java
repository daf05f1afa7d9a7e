package com.dravibex.server;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Interface which MUST be implemented in classes meant to process posts to this web server. The request URI of a POST names the
 * class to load; it is instantiated and its <code>handlePost()</code> is called with the parsed field/value pairs.
 * 
 * This design allows operator specific parsing of the field/value pairs obtained from the POST.
 * 
 */
public interface PostScript {

    /**
     * Handles the data of a post.
     * 
     * @param post
     *            a preparsed list (<code>Vector</code>) of field/value pairs as <code>PostElement</code> elements.
     * @param client
     *            address of the client which made the post.
     */
    public abstract void handlePost(Vector post, InetAddress client);

}
