// Stand-in for the workflow engine (com.adventnet.workengine.WorkEngine): runs a message's template, the
// workflow engine Task class named for it in conf/task-templates.properties, on a background thread with the
// message's data.
package com.adventnet.workengine;

import com.adventnet.workengine.message.WorkFlowMessage;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkEngine {
    private static final Logger LOGGER = Logger.getLogger(WorkEngine.class.getName());
    private static final WorkEngine INSTANCE = new WorkEngine();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "WorkEngine");
        thread.setDaemon(true);
        return thread;
    });

    public static WorkEngine getInstance() {
        return INSTANCE;
    }

    public void initWorkFlowMessage(String templateName, WorkFlowMessage message) {
        message.setTemplateName(templateName);
    }

    public void executeWorkFlowWithoutTransaction(WorkFlowMessage message) throws IOException {
        executeWorkFlowWithoutTransaction(message, null);
    }

    public void executeWorkFlowWithoutTransaction(WorkFlowMessage message, WorkFlowResultListener listener) throws IOException {
        Properties templates = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "task-templates.properties");
        try (InputStream in = new FileInputStream(file)) {
            templates.load(in);
        }
        String className = templates.getProperty(message.getTemplateName());
        if (className == null) {
            throw new IllegalArgumentException("No task template named " + message.getTemplateName());
        }
        executor.execute(() -> {
            Throwable failure = null;
            try {
                Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
                task.executeTask(new TaskContext(message.getObjectStore()));
            } catch (Throwable e) {
                failure = e;
                LOGGER.log(Level.SEVERE, "Workflow " + message.getTemplateName() + " failed", e);
            }
            if (listener != null) {
                listener.workFlowCompleted(message, failure);
            }
        });
    }
}
