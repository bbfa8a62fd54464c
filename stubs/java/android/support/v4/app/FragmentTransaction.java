/* Stand-in for the Android support library's FragmentTransaction (not served here): a list of add / replace / remove
   operations that its FragmentManager runs on commit, and undoes as a whole when it is popped from the back stack. */
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    static final int OP_ADD = 1, OP_REPLACE = 2, OP_REMOVE = 3;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;
        final String tag;
        /** The fragments a replace took out of the container, put back when it is popped. */
        final ArrayList<Fragment> removed = new ArrayList<>();

        Op(int cmd, Fragment fragment, int containerId, String tag) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    boolean mAddToBackStack;
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, Fragment fragment, int containerId, String tag) {
        if (fragment != null) mOps.add(new Op(cmd, fragment, containerId, tag));
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(OP_ADD, fragment, containerViewId, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(OP_ADD, fragment, containerViewId, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(OP_REPLACE, fragment, containerViewId, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(OP_REPLACE, fragment, containerViewId, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(OP_REMOVE, fragment, 0, null);
    }

    /** Animations are not played here. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        // The name is ignored here. The library keeps it for popping the back stack by name.
        mAddToBackStack = true;
        return this;
    }

    /** Schedules the transaction on the main looper; returns its back-stack id, or -1. */
    public int commit() {
        // Unlike the library, commit never throws after onSaveInstanceState, because saved state
        // is not checked.
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        return mManager.enqueue(this);
    }

    public int commitAllowingStateLoss() {
        return commit();
    }

    /** Runs the transaction now (it may not go on the back stack). */
    public void commitNowAllowingStateLoss() {
        if (mAddToBackStack) throw new IllegalStateException("This transaction is already being added to the back stack");
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.execute(this);
    }
}
