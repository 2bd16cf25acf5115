// Stand-in for the handheld reader SDK's inventory listener: called on the reader's thread for each read.
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo info);
}
