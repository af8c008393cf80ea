// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions): calls one
// backend function; results and errors arrive on the main thread.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Task<Object> run;
        try {
            run = Backend.run(name, data);
        } catch (RuntimeException e) {
            run = Tasks.forException(e);
        }
        return run.continueWithTask(TaskExecutors.MAIN_THREAD, task -> {
            // A backend function answers a FirebaseFunctionsException as its error.
            Exception error = task.isSuccessful() ? null : task.getException();
            if (task.isSuccessful() && task.getResult() instanceof FirebaseFunctionsException) {
                error = (FirebaseFunctionsException) task.getResult();
            }
            if (error == null) {
                return Tasks.forResult(new HttpsCallableResult(task.getResult()));
            }
            if (!(error instanceof FirebaseFunctionsException)) {
                error = new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, error);
            }
            return Tasks.forException(error);
        });
    }
}
