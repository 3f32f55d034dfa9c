/*
 * Gathers the string keys for project, milestone, task and list-page permissions in one
 * non-instantiable holder. The mention handlers pass these keys, such as VIEW_PROJECT and
 * VIEW_MILESTONE, to ProjectPermissionUtil.isUserPermittedTo, which compares them by their exact
 * spelling.
 */
package com.calvodex.servicedesk.project.util;

public final class ProjectPermission {

    /**
     * The private constructor keeps the class a pure constant holder.
     */
    private ProjectPermission() {
    }

    // Project Permissions
    public static final String PROJECT_FULL_CONTROL = "ProjectFullControl";
    /**
     * Renaming any of these values changes the key sent to the permission check.
     */
    public static final String VIEW_PROJECT = "ViewProject";
    public static final String ADD_PROJECT = "AddProject";
    public static final String EDIT_PROJECT = "EditProject";
    public static final String DELETE_PROJECT = "DeleteProject";

    // Milestone Permissions
    public static final String MILESTONE_FULL_CONTROL = "MileStoneFullControl";
    public static final String VIEW_MILESTONE = "ViewMileStone";
    public static final String ADD_MILESTONE = "AddMileStone";
    public static final String EDIT_MILESTONE = "EditMileStone";
    public static final String DELETE_MILESTONE = "DeleteMileStone";

    // Task Permissions
    public static final String PROJECT_TASK_FULL_CONTROL = "ProjectTaskFullControl";
    public static final String VIEW_PROJECT_TASK = "ViewProjectTask";
    public static final String ADD_PROJECT_TASK = "AddProjectTask";
    public static final String EDIT_PROJECT_TASK = "EditProjectTask";
    public static final String DELETE_PROJECT_TASK = "DeleteProjectTask";

    // List Page Indexed Permissions
    public static final String VIEW_ALL_PROJECTS = "ViewAllProjects";
    /**
     * The list-page keys are kept apart from the per-record view permissions.
     */
    public static final String VIEW_ASSOCIATED_PROJECTS = "ViewAssociatedProjects";
    public static final String VIEW_ASSOCIATED_MILESTONES = "ViewAssociatedMilestones";
    public static final String VIEW_ASSOCIATED_TASKS = "ViewAssociatedTasks";
}
