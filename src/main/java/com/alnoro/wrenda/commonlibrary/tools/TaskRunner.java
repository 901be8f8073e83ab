package com.alnoro.wrenda.commonlibrary.tools;

/** The task starter under the name some photo sources use; see {@link TaskExecutor}. */
public class TaskRunner extends TaskExecutor {
}
