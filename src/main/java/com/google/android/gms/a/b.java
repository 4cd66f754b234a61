/*
 * Wraps a lazily created delegate of type T. Each lifecycle call either runs on the delegate at
 * once or, while the delegate is null, is queued as an action tagged with a level, and the
 * subclass is asked for a delegate through the abstract a(e<T>). When listener d_3 receives the
 * delegate, it stores it, replays the queue in order, clears the queue and drops the saved bundle.
 * Teardown methods d through g trim queued actions at or above a level when there is still no
 * delegate. Saved-state bundles are merged while waiting, so b(Bundle) can return them.
 */
package com.google.android.gms.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.p;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class b<T extends com.google.android.gms.a.a_2> {

    private T a;

    private Bundle b_3;

    private LinkedList<a_2> c;

    // Runs the queued actions once the delegate has been created.
    private final e<T> d_3 = new e<T>() {

        @Override
        public void a(T delegate) {
            b.this.a = delegate;

            // Actions replay in the order they were queued, which is the order the lifecycle calls
            // arrived.
            for (Iterator<a_2> iter = b.this.c.iterator(); iter.hasNext();) {
                a_2 action = iter.next();
                action.a(b.this.a);
            }

            b.this.c.clear();
            // Once a delegate exists it owns the state, so b(Bundle) asks the delegate instead of
            // returning this bundle.
            b.this.b_3 = null;
        }
    };

    // Drops queued actions whose lifecycle level is at or above the given one.
    private void a(int level) {
        // Only trailing entries are removed, which assumes levels rise along the queue. Example:
        // the queue [0,1,2,4,5] trimmed at 4 drops 5, then 4, and stops at 2, leaving [0,1,2].
        while (!c.isEmpty() && c.getLast().a() >= level) {
            c.removeLast();
        }
    }

    // Runs the action now if the delegate exists, otherwise queues it and requests the delegate.
    private void a(Bundle savedInstanceState, a_2 action) {
        if (a != null) {
            action.a(a);
        }
        else {
            if (c == null) {
                c = new LinkedList<b.a_2>();
            }

            c.add(action);

            // The first bundle is cloned so later merges do not touch the caller's bundle. Later
            // bundles are merged in with putAll, so repeated keys take the newest value.
            if (savedInstanceState != null) {
                if (b_3 == null) {
                    b_3 = (Bundle) savedInstanceState.clone();
                }
                else {
                    b_3.putAll(savedInstanceState);
                }
            }

            // A delegate is requested every time an action is queued while it is missing, so the
            // subclass can receive several requests before it answers.
            a(d_3);
        }
    }



    public static void b(final FrameLayout container) {
        final Context appContext = container.getContext();
        // The int from e.a drives both texts. p.c supplies the label text, and p.e supplies the
        // button text, which may be null.
        final int errorCode = com.google.android.gms.common.e.a(appContext);

        String code = p.c(appContext, errorCode);
        String errorText = p.e(appContext, errorCode);

        LinearLayout errorView = new LinearLayout(container.getContext());
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                               FrameLayout.LayoutParams.WRAP_CONTENT));

        container.addView(errorView);
        TextView commentView = new TextView(container.getContext());
        commentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                 FrameLayout.LayoutParams.WRAP_CONTENT));
        commentView.setText(code);
        errorView.addView(commentView);

        // A button is added only when text exists for it. Clicking it starts the intent that e.a
        // builds from the same code.
        if (errorText != null) {
            Button actionButton = new Button(appContext);
            actionButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                                                      FrameLayout.LayoutParams.WRAP_CONTENT));

            actionButton.setText(errorText);
            errorView.addView(actionButton);
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = com.google.android.gms.common.e.a(errorCode);

                    appContext.startActivity(intent);
                }
            });
        }
    }

    public View a(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {

        final FrameLayout frame = new FrameLayout(inflater.getContext());

        // On replay the frame is emptied first, so a placeholder added below is replaced by the
        // delegate's view. The action has level 2.
        a(savedInstanceState, new a_2() {

            @Override
            public void a(com.google.android.gms.a.a_2 delegate) {
                frame.removeAllViews();
                frame.addView(b.this.a.a(inflater, container, savedInstanceState));
            }

            @Override
            public int a() {
                return 2;
            }
        });

        // If the delegate arrived synchronously during the call above, no placeholder is shown.
        // Otherwise a placeholder stays in the frame until replay.
        if (this.a == null) {
            a(frame);
        }

        return frame;
    }

    public T a() {
        return a;
    }

    public void a(final Activity activity,
                  final Bundle attrs,
                  final Bundle savedInstanceState) {

        a(savedInstanceState, new a_2() {

            @Override
            public void a(com.google.android.gms.a.a_2 delegate) {
                b.this.a.a(activity, attrs, savedInstanceState);
            }

            @Override
            public int a() {
                return 0;
            }
        });
    }

    public void a(final Bundle savedInstanceState) {
        a(savedInstanceState, new a_2() {

            @Override
            public void a(com.google.android.gms.a.a_2 delegate) {
                b.this.a.a(savedInstanceState);
            }

            @Override
            public int a() {
                return 1;
            }

        });
    }


    /**
     * The default placeholder is the view built by b(FrameLayout). Subclasses may override it.
     */
    protected void a(FrameLayout container) {
        b(container);
    }


    protected abstract void a(e<T> listener);


    public void b() {
        a(null, new a_2() {

            @Override
            public void a(com.google.android.gms.a.a_2 delegate) {
                b.this.a.a();
            }

            @Override
            public int a() {
                return 4;
            }
        });
    }


    /**
     * Without a delegate, the bundles collected while waiting are copied out, so state that was
     * handed in survives even if no delegate was ever made.
     */
    public void b(Bundle outState) {
        if (a != null) {
            a.b(outState);
        }
        else if (b_3 != null) {
            outState.putAll(b_3);
        }
    }


    public void c() {
        a(null, new a_2() {

            @Override
            public void a(com.google.android.gms.a.a_2 delegate) {
                b.this.a.b();
            }

            @Override
            public int a() {
                return 5;
            }
        });
    }

    /**
     * With no delegate, the paired teardown call just cancels pending work. d trims level 5
     * (queued by c), e trims level 4 (b), f trims level 2 (the view) and g trims level 1
     * (a(Bundle)), leaving a queued level-0 call in place.
     */
    public void d() {
        if (a != null) {
            a.c();
        }
        else {
            a(5);
        }
    }

    public void e() {
        if (a != null) {
            a.d();
        }
        else {
            a(4);
        }
    }

    public void f() {
        if (a != null) {
            a.e();
        }
        else {
            a(2);
        }
    }

    public void g() {
        if (a != null) {
            a.f();
        }
        else {
            a(1);
        }
    }

    /**
     * Nothing is queued for this call, so it does nothing when the delegate is absent.
     */
    public void h() {
        if (a != null) {
            a.g();
        }
    }

    /**
     * a() gives the action's level, which queue trimming compares. a(delegate) performs the
     * action; the shown implementations act through the outer field rather than the argument.
     */
    private interface a_2 {

        int a();

        void a(com.google.android.gms.a.a_2 delegate);
    }

}
