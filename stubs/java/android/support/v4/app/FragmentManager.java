/* Stand-in for the Android support library's FragmentManager (not served here): the fragments of a FragmentActivity
   (or, as a child manager, of a parent fragment). Committed transactions run posted on the main looper; each adds,
   replaces or removes fragments, puts their views into / takes them out of the container with the given id
   (looked up in the activity, or in the parent fragment's view) and moves them through their lifecycle, following
   the host's state. The back stack keeps whole transactions and a pop undoes them. */
package android.support.v4.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

public class FragmentManager {

    private final FragmentActivity mHost;
    private final Fragment mParent;
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    private final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<Runnable> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = this::execPendingActions;
    private int mCurState = Fragment.INITIALIZING;
    private int mNextId;

    FragmentManager(FragmentActivity host, Fragment parent) {
        mHost = host;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mFragmentId == id) return mAdded.get(i);
        }
        for (Fragment f : mActive) {
            if (f.mFragmentId == id) return f;
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (tag.equals(mAdded.get(i).mTag)) return mAdded.get(i);
        }
        for (Fragment f : mActive) {
            if (tag.equals(f.mTag)) return f;
        }
        return null;
    }

    public int getBackStackEntryCount() {
        return mBackStack.size();
    }

    /** Pops the top back-stack entry once the pending transactions have run (posted, as commit). */
    public void popBackStack() {
        enqueue(this::popBackStackState);
    }

    public boolean popBackStackImmediate() {
        execPendingActions();
        return popBackStackState();
    }

    /**
     * Commits are queued at any point in the host's life, unlike the support library, which throws
     * IllegalStateException for a commit after onSaveInstanceState or once the activity is
     * destroyed.
     */
    int enqueue(FragmentTransaction t) {
        enqueue(() -> execute(t));
        return t.mAddToBackStack ? mNextId++ : -1;
    }

    private void enqueue(Runnable action) {
        mPending.add(action);
        if (mPending.size() == 1) {
            mHandler.post(mExecCommit);
        }
    }

    private void execPendingActions() {
        mHandler.removeCallbacks(mExecCommit);
        while (!mPending.isEmpty()) {
            mPending.remove(0).run();
        }
    }

    void execute(FragmentTransaction t) {
        if (t.mAddToBackStack) {
            mBackStack.add(t);
            bumpNesting(t, 1);
        }
        for (FragmentTransaction.Op op : t.mOps) {
            Fragment f = op.fragment;
            if (op.cmd == FragmentTransaction.OP_REMOVE) {
                removeFragment(f);
                continue;
            }
            if (op.cmd == FragmentTransaction.OP_REPLACE) {
                for (Fragment old : new ArrayList<>(mAdded)) {
                    if (old != f && old.mContainerId == op.containerId) {
                        op.removed.add(old);
                        if (t.mAddToBackStack) old.mBackStackNesting++;
                        removeFragment(old);
                    }
                }
            }
            if (op.tag != null) f.mTag = op.tag;
            if (op.containerId != 0) f.mContainerId = f.mFragmentId = op.containerId;
            addFragment(f);
        }
    }

    private boolean popBackStackState() {
        if (mBackStack.isEmpty()) return false;
        FragmentTransaction t = mBackStack.remove(mBackStack.size() - 1);
        bumpNesting(t, -1);
        for (int j = t.mOps.size() - 1; j >= 0; j--) {
            FragmentTransaction.Op op = t.mOps.get(j);
            if (op.cmd == FragmentTransaction.OP_REMOVE) {
                addFragment(op.fragment);
            } else {
                removeFragment(op.fragment);
                for (Fragment old : op.removed) {
                    old.mBackStackNesting--;
                    addFragment(old);
                }
            }
        }
        return true;
    }

    private void bumpNesting(FragmentTransaction t, int by) {
        for (FragmentTransaction.Op op : t.mOps) {
            op.fragment.mBackStackNesting += by;
        }
    }

    private void addFragment(Fragment f) {
        // Adding a fragment that is already added is silently ignored, unlike the support library,
        // which throws IllegalStateException for a fragment already added.
        if (mAdded.contains(f)) return;
        if (f.mFragmentManager != null && f.mFragmentManager != this) return;
        mAdded.add(f);
        if (!mActive.contains(f)) mActive.add(f);
        f.mAdded = true;
        moveToState(f, mCurState);
    }

    private void removeFragment(Fragment f) {
        mAdded.remove(f);
        if (!mActive.contains(f)) return;
        f.mAdded = false;
        moveToState(f, f.mBackStackNesting > 0 ? Math.min(mCurState, Fragment.CREATED) : Fragment.INITIALIZING);
    }

    /** Follows the host's state: added fragments go with it, those kept by the back stack stay created at most. */
    void dispatch(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f, f.mAdded ? state : Math.min(state, Fragment.CREATED));
        }
        if (state == Fragment.INITIALIZING) {
            // Pending transactions are discarded without running, unlike the support library,
            // which executes pending actions when it dispatches destroy.
            mPending.clear();
            mHandler.removeCallbacks(mExecCommit);
        }
    }

    private void moveToState(Fragment f, int target) {
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = mHost;
                    f.mFragmentManager = this;
                    f.onAttach(mHost);
                    f.onCreate(null);
                    f.mState = Fragment.CREATED;
                    f.dispatchChild(Fragment.CREATED);
                    if (f.mFromLayout) f.performCreateView(null);
                    break;
                case Fragment.CREATED:
                    if (!f.mFromLayout) {
                        ViewGroup container = null;
                        if (f.mContainerId != 0) {
                            View parentView = mParent == null ? null : mParent.getView();
                            container = mParent == null ? (ViewGroup) mHost.findViewById(f.mContainerId)
                                    : parentView == null ? null : (ViewGroup) parentView.findViewById(f.mContainerId);
                            if (container == null) {
                                throw new IllegalArgumentException("No view found for id 0x"
                                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
                            }
                        }
                        f.performCreateView(container);
                    }
                    f.onActivityCreated(null);
                    f.mState = Fragment.ACTIVITY_CREATED;
                    f.dispatchChild(Fragment.ACTIVITY_CREATED);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    f.mState = Fragment.STARTED;
                    f.dispatchChild(Fragment.STARTED);
                    break;
                default:
                    f.onResume();
                    f.mState = Fragment.RESUMED;
                    f.dispatchChild(Fragment.RESUMED);
            }
        }
        while (f.mState > target) {
            f.dispatchChild(f.mState - 1);
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.onPause();
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.mView != null) {
                        ViewParent parent = f.mView.getParent();
                        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(f.mView);
                    }
                    f.mView = null;
                    break;
                default:
                    f.onDestroy();
                    f.onDetach();
                    f.mHost = null;
                    f.mFragmentManager = null;
                    f.mChildFragmentManager = null;
                    mActive.remove(f);
            }
            f.mState--;
        }
    }

    /** Inflates a {@code <fragment android:name=... android:id=...>} tag: the fragment is added here and its view returned. */
    View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return null;
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.name, android.R.attr.id, android.R.attr.tag});
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) className = a.getString(0);
        int id = a.getResourceId(1, View.NO_ID);
        String tag = a.getString(2);
        a.recycle();
        int containerId = parent != null ? parent.getId() : 0;
        Fragment f = id != View.NO_ID ? findFragmentById(id) : findFragmentByTag(tag);
        if (f == null) {
            try {
                f = (Fragment) context.getClassLoader().loadClass(className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + className, e);
            }
            f.mFromLayout = true;
            f.mFragmentId = id != View.NO_ID ? id : containerId;
            f.mContainerId = containerId;
            f.mTag = tag;
            mAdded.add(f);
            mActive.add(f);
            f.mAdded = true;
        }
        moveToState(f, Math.max(mCurState, Fragment.CREATED));
        if (f.mView == null) f.performCreateView(null);
        if (f.mView == null) {
            throw new IllegalStateException("Fragment " + className + " did not create a view.");
        }
        if (id != View.NO_ID) f.mView.setId(id);
        return f.mView;
    }
}
