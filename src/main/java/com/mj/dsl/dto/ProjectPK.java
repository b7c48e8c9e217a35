/*
 * Composite key that pairs projectId with uid. equals and hashCode use both parts and treat two
 * nulls as equal, so keys built from the same pair match in hash-based collections.
 */
package com.mj.dsl.dto;

import java.io.Serializable;

/**
 * The key of ProjectDO: a project and one of its members.
 */
public class ProjectPK implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer projectId;

    private Integer uid;

    /**
     * Leaves both parts null; two keys built this way are equal.
     */
    public ProjectPK() {
    }

    public ProjectPK(Integer projectId, Integer uid) {
        this.projectId = projectId;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProjectPK)) {
            return false;
        }
        ProjectPK other = (ProjectPK) obj;
        // Null-safe for each field: projectId null with uid 5 equals another key with null and 5,
        // and does not equal one with 0 and 5.
        return (projectId == null ? other.projectId == null : projectId.equals(other.projectId))
                && (uid == null ? other.uid == null : uid.equals(other.uid));
    }

    @Override
    public int hashCode() {
        int result = projectId == null ? 0 : projectId.hashCode();
        // Example: projectId 2 and uid 7 give 31*2+7 = 69, because Integer.hashCode returns the
        // int value itself.
        return 31 * result + (uid == null ? 0 : uid.hashCode());
    }
}
