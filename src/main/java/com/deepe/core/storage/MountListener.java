package com.deepe.core.storage;

import java.util.List;

/**
 * Told by {@link MountMonitor} when a storage volume is mounted or unmounted.
 */
public interface MountListener {

    /**
     * @param storageType the kind of storage; MountMonitor watches external media only and gives 0
     * @param mountPoints the paths of the volumes that were mounted
     */
    void onMounted(int storageType, List<String> mountPoints);

    /**
     * Same contract as onMounted, with the paths of the volumes that went away.
     */
    void onUnmounted(int storageType, List<String> unmountPoints);

}
