/*
 * Holds immutable options, which are built only through the nested builder. Its setters return the
 * builder for chaining, and a() copies the current values into a new instance. Later builder
 * changes do not alter that instance, but the j reference is shared rather than copied.
 */
package com.google.android.gms.ads.b;

import com.google.android.gms.ads.j;
import com.google.android.gms.b.rz;

@rz
public final class b {

    private final boolean a;

    private final int b_3;

    private final boolean c;

    private final int d;

    private final j e;



    private b(a_2 builder) {
        this.a = builder.a;
        this.b_3 = builder.b;
        this.c = builder.c;
        // The builder's field names cross over here: builder.e, set by b(int), lands in d and is
        // returned by d(), while builder.d, the j value, lands in e and is returned by e().
        this.d = builder.e;
        this.e = builder.d;
    }

    public boolean a() {
        return this.a;
    }

    public int b() {
        return this.b_3;
    }

    public boolean c() {
        return this.c;
    }

    public int d() {
        return this.d;
    }

    public j e() {
        return this.e;
    }




    public static final class a_2 {

        /**
         * Defaults when a setter is never called: both booleans false, the first int 0, the second
         * int 1, and j null.
         */
        private boolean a = false;

        private int b = 0;

        private boolean c = false;

        private int e = 1;

        private j d;


        /**
         * The overloads are picked by argument type: a(boolean), a(int) and a(j) set different
         * fields, and b(boolean) and b(int) set two others.
         */
        public a_2 a(boolean shouldReturnUrlsForImages) {
            this.a = shouldReturnUrlsForImages;
            return this;
        }

        public a_2 a(int orientation) {
            this.b = orientation;
            return this;
        }

        public a_2 b(boolean shouldRequestMultipleImages) {
            this.c = shouldRequestMultipleImages;
            return this;
        }

        public a_2 b(int placement) {
            this.e = placement;
            return this;
        }

        public a_2 a(j videoOptions) {
            this.d = videoOptions;
            return this;
        }

        public b a() {
            return new b(this);
        }
    }
}
