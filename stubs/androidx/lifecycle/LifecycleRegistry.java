// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime AAR): a Lifecycle whose
// state its owner moves; observers hear each event in order.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps its state one event at a time, sends each event to every observer still registered, and
 * brings a new observer up to the current state.
 */
public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;
    private final List<LifecycleObserver> observers = new ArrayList<>();

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.contains(observer)) {
            return;
        }
        observers.add(observer);
        // A new observer is brought up to the current state.
        State reached = State.INITIALIZED;
        if (state == State.DESTROYED) {
            return;
        }
        while (reached.compareTo(state) < 0 && observers.contains(observer)) {
            Event up = Event.upFrom(reached);
            dispatch(observer, up);
            reached = up.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    public void setCurrentState(State target) {
        while (state != target) {
            Event event;
            if (state.compareTo(target) < 0) {
                event = Event.upFrom(state);
            } else {
                event = Event.downFrom(state);
            }
            if (event == null) {
                state = target;
                return;
            }
            state = event.getTargetState();
            for (LifecycleObserver o : new ArrayList<>(observers)) {
                if (observers.contains(o)) {
                    dispatch(o, event);
                }
            }
        }
    }


    /**
     * Other observer kinds get no events here, unlike the library, which adapts them too.
     */
    private void dispatch(LifecycleObserver observer, Event event) {
        if (observer instanceof LifecycleEventObserver) {
            ((LifecycleEventObserver) observer).onStateChanged(owner, event);
        } else if (observer instanceof DefaultLifecycleObserver) {
            DefaultLifecycleObserver d = (DefaultLifecycleObserver) observer;
            switch (event) {
                case ON_CREATE: d.onCreate(owner); break;
                case ON_START: d.onStart(owner); break;
                case ON_RESUME: d.onResume(owner); break;
                case ON_PAUSE: d.onPause(owner); break;
                case ON_STOP: d.onStop(owner); break;
                case ON_DESTROY: d.onDestroy(owner); break;
                default: break;
            }
        }
    }
}
