// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Job and its Builder.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {

    private final Class<? extends JobService> service;
    private final JobTrigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private JobTrigger trigger;
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /** Tags name a job for replacing; this stand-in runs every job it is given. */
        public Builder setTag(String tag) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        /** The extras are copied, as the library does when it stores the job. */
        public Builder setExtras(Bundle extras) {
            this.extras = extras == null ? null : new Bundle(extras);
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
