/*
 * Holds current links and default links and merges them into one array; updates ignore null or
 * empty input, so a list is only ever replaced by a non-empty one.
 */
package com.netease.nrtc.storage.address;

import java.io.Serializable;

final class LinkAddresses implements Serializable {
    
    private String[] links;
    private String[] defLinks;

    LinkAddresses(String[] links, String[] defLinks) {
        this.links = links;
        this.defLinks = defLinks;
    }

    void updateLinks(String[] links) {
        if (links == null || links.length == 0) {
            return;
        }
        this.links = links;
    }

    void updateDefLinks(String[] defLinks) {
        if (defLinks == null || defLinks.length == 0) {
            return;
        }
        this.defLinks = defLinks;
    }

    // Links come first, followed by the default links.
    String[] getAvailableLinkAddresses() {
        int index = 0;
        // Sizes the array as the sum of both lengths, counting null as zero; with 2 links and 3
        // defaults the result has 5 entries, defaults starting at index 2.
        String[] array = new String[(links == null ? 0 : links.length) + (defLinks == null ? 0 : defLinks.length)];
        if (links != null) {
            for (String link : links) {
                array[index++] = link;
            }
        }
        if (defLinks != null) {
            for (String link : defLinks) {
                array[index++] = link;
            }
        }
        return array;
    }

    int getDefLinkCount() {
        return defLinks != null ? defLinks.length : 0;
    }

    int getLinkCount() {
        return links != null ? links.length : 0;
    }
}
