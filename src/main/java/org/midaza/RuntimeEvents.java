package org.midaza;

//  notifications sent by the runtime to its event listeners
public interface RuntimeEvents {

    //  the runtime has started
    void runtimeStarted();

    //  the runtime is stopping
    void runtimeStopping();
}
