package haus.nightmare.lib3270j.charset;

/**
 * The euro versions of the Latin-1 pages, 1140 to 1149: each is its older page (037, 273, 277,
 * 278, 280, 284, 285, 297, 500, 871) with the euro sign in place of the currency sign. The tables
 * come from the JDK's IBM01140 to IBM01149 charsets.
 */
public final class CpEuroVariants
{
    /** Graphic character set 695: the Latin-1 set 697 with the euro sign. */
    private static final int GCSGID = 695;

    private CpEuroVariants()
    {
    }

    /** Code page 1140: US / Canada with the euro sign (037 plus euro). */
    public static class Cp1140 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1140()
        {
            super("1140", "US / Canada (Euro \u20ac)", 1140, GCSGID, charsetTable("IBM01140"));
        }
    }

    /** Code page 1141: Germany / Austria with the euro sign (273 plus euro). */
    public static class Cp1141 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1141()
        {
            super("1141", "Germany / Austria (Euro \u20ac)", 1141, GCSGID, charsetTable("IBM01141"));
        }
    }

    /** Code page 1142: Denmark / Norway with the euro sign (277 plus euro). */
    public static class Cp1142 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1142()
        {
            super("1142", "Denmark / Norway (Euro \u20ac)", 1142, GCSGID, charsetTable("IBM01142"));
        }
    }

    /** Code page 1143: Sweden / Finland with the euro sign (278 plus euro). */
    public static class Cp1143 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1143()
        {
            super("1143", "Sweden / Finland (Euro \u20ac)", 1143, GCSGID, charsetTable("IBM01143"));
        }
    }

    /** Code page 1144: Italy with the euro sign (280 plus euro). */
    public static class Cp1144 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1144()
        {
            super("1144", "Italy (Euro \u20ac)", 1144, GCSGID, charsetTable("IBM01144"));
        }
    }

    /** Code page 1145: Spain / Latin America with the euro sign (284 plus euro). */
    public static class Cp1145 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1145()
        {
            super("1145", "Spain / Latin America (Euro \u20ac)", 1145, GCSGID, charsetTable("IBM01145"));
        }
    }

    /** Code page 1146: United Kingdom with the euro sign (285 plus euro). */
    public static class Cp1146 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1146()
        {
            super("1146", "United Kingdom (Euro \u20ac)", 1146, GCSGID, charsetTable("IBM01146"));
        }
    }

    /** Code page 1147: France with the euro sign (297 plus euro). */
    public static class Cp1147 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1147()
        {
            super("1147", "France (Euro \u20ac)", 1147, GCSGID, charsetTable("IBM01147"));
        }
    }

    /** Code page 1148: International with the euro sign (500 plus euro). */
    public static class Cp1148 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1148()
        {
            super("1148", "International (Euro \u20ac)", 1148, GCSGID, charsetTable("IBM01148"));
        }
    }

    /** Code page 1149: Iceland with the euro sign (871 plus euro). */
    public static class Cp1149 extends AbstractCodePage
    {
        /** Creates the page. */
        public Cp1149()
        {
            super("1149", "Iceland (Euro \u20ac)", 1149, GCSGID, charsetTable("IBM01149"));
        }
    }
}
