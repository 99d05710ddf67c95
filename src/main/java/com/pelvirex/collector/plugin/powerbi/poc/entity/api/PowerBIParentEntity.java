/*
 * Stores the workspace of a top-level entity. Without one, getWorkspaceGuid yields "me", which
 * PowerBIObjectReference.getWorkspaceId turns back into null.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

public abstract class PowerBIParentEntity {

    private Workspace workspace;

    public Workspace getWorkspace() { return workspace; }

    public PowerBIParentEntity setWorkspace(Workspace workspace) {
        this.workspace = workspace;
        return this;
    }

    public String getWorkspaceGuid() {
        return workspace == null ? "me" : workspace.getGuid();
    }

}
