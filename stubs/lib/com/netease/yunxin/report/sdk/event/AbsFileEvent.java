// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.event;

import java.util.List;

/**
 * An event that carries files: the reporter sends each existing file of getOriginFiles with the
 * event and, once the server took it, calls deleteOriginFile.
 */
public abstract class AbsFileEvent extends AbsEvent {

    public abstract List<String> getOriginFiles();

    public boolean deleteOriginFile() {
        return false;
    }
}
