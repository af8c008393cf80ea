/*
 * Converts media objects to and from Bundles and also supplies extractors, with the int passed to
 * the constructor choosing what both methods do. In apply, variant 0 rebuilds a Format from a
 * Bundle. Variant 1 rebuilds a TrackSelectionOverride, using a variant-0 converter for each of its
 * format bundles. Every other variant turns a Tracks.Group into a Bundle. In e, variants 3 to 7
 * each return one specific extractor and every other variant returns a WavExtractor. The two
 * switches are independent, so a variant-0 instance both reads Formats and reports a WAV
 * extractor.
 */
package media.bundle;

import android.os.Bundle;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.Label;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.BundleCollectionUtil;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

public final class MediaBundleConverter implements Function, ExtractorsFactory {
    /**
     * Read on every call by both apply and e; being final, it cannot change after construction.
     */
    public final int variant;

    public MediaBundleConverter(int i) {
        this.variant = i;
    }

    @Override // com.google.common.base.Function
    public Object apply(Object obj) {
        // Index for the initialization-data loop in case 0; the other branches do not use it.
        int i = 0;
        switch (this.variant) {
            case 0: {
                Bundle bundle = (Bundle) obj;
                Format format = Format.O;
                Format.Builder builder = new Format.Builder();
                if (bundle != null) {
                    // A Bundle needs a class loader to rebuild the parcelables read below, such as
                    // DrmInitData and the label bundles; this one is taken from
                    // BundleCollectionUtil.
                    bundle.setClassLoader(BundleCollectionUtil.class.getClassLoader());
                    int i2 = Util.a_3;
                }
                String string = bundle.getString(Format.P);
                // Each absent string or number below falls back to the matching field of this
                // Format. Labels, initialization data and DRM data are the exceptions and get
                // their own defaults.
                Format format2 = Format.O;
                String defaultId = format2.a_3;
                builder.a = string == null ? defaultId : string;
                String string2 = bundle.getString(Format.Q);
                builder.b = string2 == null ? format2.b : string2;
                List labelBundles = bundle.getParcelableArrayList(Format.u0);
                ImmutableList labels;
                // A missing label list gives an empty list rather than null.
                if (labelBundles == null) {
                    labels = ImmutableList.t();
                } else {
                    ImmutableList.Builder labelsBuilder = ImmutableList.o();
                    for (int j = 0; j < labelBundles.size(); j++) {
                        Bundle labelBundle = (Bundle) labelBundles.get(j);
                        // A null entry throws here. Within an entry the language may be null, but
                        // the value may not, because the check two lines below throws on null.
                        labelBundle.getClass();
                        String language = labelBundle.getString(Label.c);
                        String value = labelBundle.getString(Label.d);
                        value.getClass();
                        labelsBuilder.d(new Label(language, value));
                    }
                    labels = labelsBuilder.i();
                }
                builder.c = ImmutableList.q(labels);
                String string3 = bundle.getString(Format.R);
                builder.d = string3 == null ? format2.d : string3;
                builder.e = bundle.getInt(Format.S, format2.e);
                builder.f = bundle.getInt(Format.T, format2.f);
                builder.g = bundle.getInt(Format.v0, format2.g);
                builder.h = bundle.getInt(Format.U, format2.h);
                builder.i = bundle.getInt(Format.V, format2.i);
                String string4 = bundle.getString(Format.W);
                builder.j = string4 == null ? format2.k : string4;
                String string5 = bundle.getString(Format.X);
                builder.l = MimeTypes.m(string5 == null ? format2.m : string5);
                String string6 = bundle.getString(Format.Y);
                builder.m = MimeTypes.m(string6 == null ? format2.n : string6);
                builder.n = bundle.getInt(Format.Z, format2.o);
                ArrayList arrayList = new ArrayList();
                // Initialization data is stored under indexed keys until the first missing one
                while (true) {
                    // Each key is Format.a0, an underscore and the index in base 36; for example,
                    // index 11 appends "_b". If entries 0, 1 and 3 are stored, only the first two
                    // are read, because the loop stops at the missing index 2.
                    byte[] byteArray = bundle.getByteArray(Format.a0 + "_" + Integer.toString(i, 36));
                    if (byteArray == null) {
                        break;
                    }
                    arrayList.add(byteArray);
                    i++;
                }
                builder.p = arrayList;
                // Has no default: an absent key leaves the DRM data null, and the byte array read
                // into builder.y also stays null when missing.
                builder.q = (DrmInitData) bundle.getParcelable(Format.b0);
                builder.r = bundle.getLong(Format.c0, format2.s);
                builder.t = bundle.getInt(Format.d0, format2.u);
                builder.u = bundle.getInt(Format.e0, format2.v);
                builder.v = bundle.getFloat(Format.f0, format2.w);
                builder.w = bundle.getInt(Format.g0, format2.x);
                builder.x = bundle.getFloat(Format.h0, format2.y);
                builder.y = bundle.getByteArray(Format.i0);
                builder.z = bundle.getInt(Format.j0, format2.A);
                builder.B = bundle.getInt(Format.w0, format2.C_2);
                Bundle bundle2 = bundle.getBundle(Format.k0);
                // Colour info is set only when its nested bundle exists. Each missing int inside
                // it becomes -1, and the constructor takes the ints for keys i, j, k, m and n,
                // followed by the bytes stored under key l.
                if (bundle2 != null) {
                    Object colorInfo = ColorInfo.h;
                    builder.A = new ColorInfo(bundle2.getInt(ColorInfo.i, -1), bundle2.getInt(ColorInfo.j, -1), bundle2.getInt(ColorInfo.k, -1), bundle2.getInt(ColorInfo.m, -1), bundle2.getInt(ColorInfo.n, -1), bundle2.getByteArray(ColorInfo.l));
                }
                builder.C = bundle.getInt(Format.l0, format2.D);
                builder.D = bundle.getInt(Format.m0, format2.E);
                builder.E = bundle.getInt(Format.n0, format2.F);
                builder.F = bundle.getInt(Format.o0, format2.G);
                builder.G = bundle.getInt(Format.p0, format2.H);
                builder.H = bundle.getInt(Format.q0, format2.I);
                builder.J = bundle.getInt(Format.s0, format2.K);
                builder.K = bundle.getInt(Format.t0, format2.L);
                builder.L = bundle.getInt(Format.r0, format2.M);
                return new Format(builder);
            }
            case 1: {
                Bundle bundle3 = (Bundle) obj;
                // The group bundle is required: if it is absent, the getClass call throws
                // NullPointerException before anything is built.
                Bundle bundle4 = bundle3.getBundle(TrackSelectionOverride.c);
                bundle4.getClass();
                ArrayList parcelableArrayList = bundle4.getParcelableArrayList(TrackGroup.f);
                List list3 = parcelableArrayList == null ? ImmutableList.t()
                        : BundleCollectionUtil.a(new MediaBundleConverter(0), parcelableArrayList);
                // A missing group id becomes the empty string.
                String string7 = bundle4.getString(TrackGroup.g, "");
                Format[] formatArr = (Format[]) list3.toArray(new Format[0]);
                TrackGroup trackGroup = new TrackGroup(string7, formatArr);
                // The selected track indices are required as well and throw on the next line when
                // absent.
                int[] intArray = bundle3.getIntArray(TrackSelectionOverride.d);
                intArray.getClass();
                List trackIndices = Ints.a(intArray);
                return new TrackSelectionOverride(trackGroup, trackIndices);
            }
            // Reached for every variant other than 0 and 1, including 3 to 7, and expects a
            // Tracks.Group rather than a Bundle.
            default: {
                Tracks.Group group = (Tracks.Group) obj;
                group.getClass();
                Bundle bundle5 = new Bundle();
                bundle5.putBundle(Tracks.Group.f, group.b.b());
                bundle5.putIntArray(Tracks.Group.g, group.d);
                bundle5.putBooleanArray(Tracks.Group.h, group.e);
                bundle5.putBoolean(Tracks.Group.i, group.c);
                return bundle5;
            }
        }
    }

    @Override // androidx.media3.extractor.ExtractorsFactory
    public Extractor[] e() {
        switch (this.variant) {
            case 3:
                return new Extractor[]{new Ac3Extractor()};
            case 4:
                return new Extractor[]{new Ac4Extractor()};
            case 5:
                return new Extractor[]{new AdtsExtractor()};
            case 6:
                return new Extractor[]{new PsExtractor()};
            case 7:
                // Unlike the other cases, this extractor is given its dependencies: a first
                // argument of 1, a timestamp adjuster created with 0, and a payload reader factory
                // built from an empty list.
                return new Extractor[]{new TsExtractor(1, SubtitleParser.Factory.a_3, new TimestampAdjuster(0L), new DefaultTsPayloadReaderFactory(ImmutableList.t()))};
            // Variants 0, 1 and 2, and any value outside 3 to 7, land here, so converter instances
            // used for apply report a single WAV extractor.
            default:
                return new Extractor[]{new WavExtractor()};
        }
    }
}
