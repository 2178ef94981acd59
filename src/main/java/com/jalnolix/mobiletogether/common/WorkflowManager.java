/*
 * A lazily created single instance that maps workflow keys to their WorkflowState objects.
 * removeStaleWorkflows prunes entries whose keys the core no longer reports as running, and never
 * removes key 0.
 */
package com.jalnolix.mobiletogether.common;

import androidx.collection.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

public class WorkflowManager {

    private static WorkflowManager instance = null;

    private WorkflowManager() {
    }

    public static WorkflowManager getInstance() {
        if (WorkflowManager.instance == null) {
            WorkflowManager.instance = new WorkflowManager();
        }
        return WorkflowManager.instance;
    }

    void removeStaleWorkflows() {
        long[] keys = MobileTogetherCoreAPI.GetRunningSolutionWorkflowKeys();
        // workflows that the core no longer reports as running are removed
        Set<Long> workflowsToRemove = new HashSet<Long>();
        // Starts with every stored key and strikes out those the core reports. Example: stored {0,
        // 5, 7} and core [5] leaves {0, 7}, and only 7 is removed because 0 is skipped.
        for (int i = 0; i < workflows.size(); i++) {
            workflowsToRemove.add(workflows.keyAt(i));
        }
        // A null key array strikes nothing, so every stored non-zero key is removed.
        if (keys != null) {
            for (long key : keys) {
                workflowsToRemove.remove(key);
            }
        }
        for (long key : workflowsToRemove) {
            if (key != 0) {
                removeWorkflow(key);
            }
        }
    }

    private final LongSparseArray<WorkflowState> workflows = new LongSparseArray<>();

    /**
     * Returns null for an unknown key after logging an error.
     */
    WorkflowState getWorkflow(long key) {
        WorkflowState workflow = workflows.get(key);
        if (workflow == null)
            MobileTogetherActivityBase.LogE( "MobileTogetherWorkflowManager", "GetWorkflow: Workflow " + key + " is not present" );
        return workflow;
    }

    /**
     * put replaces any state already stored under the same key.
     */
    public void addWorkflow(long workflowKey, WorkflowState workflow) {
        workflows.put(workflowKey, workflow);
    }

    /**
     * Removing an absent key only logs an error.
     */
    void removeWorkflow(long key) {
        WorkflowState workflow = workflows.get(key);
        workflows.remove(key);
        if (workflow == null) {
            MobileTogetherActivityBase.LogE( "MobileTogetherWorkflow", "RemoveWorkflow: Workflow " + key + " is not present" );
        }
    }

}
