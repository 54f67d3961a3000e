/*
 * Holds a flat table of named int constants, with no methods and no state besides these values.
 * Each name carries its own value in hexadecimal after the ID_ prefix, so ID_7F0A02BC is
 * 0x7F0A02BC, which is 2131362492. Callers refer to the names and compare against the numbers. The
 * values all share the high half 0x7F0A and differ only in the low sixteen bits, which run from
 * 0x000B to 0x0970.
 */
package com.pelrorio.paylater;

/**
 * Every field is public static final and set from a literal, so Java treats it as a compile-time
 * constant and copies the number into any class that reads it. A changed value here only reaches
 * those classes once they are recompiled too. Declaring the class final stops anyone from
 * subclassing it to shadow a name.
 */
final public class ResourceIds
{
    /**
     * The naming rule, worked through: 0x7F0A0000 is 2131361792 and 0x02BC is 700, so 2131361792 +
     * 700 gives 2131362492. A new entry should be computed the same way so that its name and its
     * number stay in step.
     */
    public static final int ID_7F0A02BC = 2131362492;
    /**
     * Declarations are not in numeric order. These first lines read 0x02BC, 0x0731 and 0x08A3, and
     * further down the list drops back to 0x000B. Code that searches these values must not assume
     * they are sorted.
     */
    public static final int ID_7F0A0731 = 2131363633;
    public static final int ID_7F0A08A3 = 2131364003;
    public static final int ID_7F0A02D1 = 2131362513;
    public static final int ID_7F0A0732 = 2131363634;
    public static final int ID_7F0A08A4 = 2131364004;
    public static final int ID_7F0A02D2 = 2131362514;
    public static final int ID_7F0A073B = 2131363643;
    public static final int ID_7F0A08A5 = 2131364005;
    public static final int ID_7F0A02D8 = 2131362520;
    public static final int ID_7F0A0744 = 2131363652;
    public static final int ID_7F0A08A6 = 2131364006;
    public static final int ID_7F0A02F2 = 2131362546;
    public static final int ID_7F0A0755 = 2131363669;
    public static final int ID_7F0A08A7 = 2131364007;
    public static final int ID_7F0A030E = 2131362574;
    public static final int ID_7F0A075A = 2131363674;
    public static final int ID_7F0A08A8 = 2131364008;
    public static final int ID_7F0A036C = 2131362668;
    public static final int ID_7F0A075B = 2131363675;
    public static final int ID_7F0A08A9 = 2131364009;
    public static final int ID_7F0A03A5 = 2131362725;
    public static final int ID_7F0A075C = 2131363676;
    public static final int ID_7F0A08AA = 2131364010;
    public static final int ID_7F0A03A9 = 2131362729;
    public static final int ID_7F0A0767 = 2131363687;
    public static final int ID_7F0A08AB = 2131364011;
    public static final int ID_7F0A03AB = 2131362731;
    public static final int ID_7F0A076A = 2131363690;
    public static final int ID_7F0A08AD = 2131364013;
    public static final int ID_7F0A03AE = 2131362734;
    public static final int ID_7F0A076B = 2131363691;
    public static final int ID_7F0A08BF = 2131364031;
    public static final int ID_7F0A0412 = 2131362834;
    public static final int ID_7F0A077C = 2131363708;
    public static final int ID_7F0A08D0 = 2131364048;
    public static final int ID_7F0A0442 = 2131362882;
    public static final int ID_7F0A077D = 2131363709;
    public static final int ID_7F0A08F3 = 2131364083;
    public static final int ID_7F0A0443 = 2131362883;
    public static final int ID_7F0A0782 = 2131363714;
    public static final int ID_7F0A08F4 = 2131364084;
    public static final int ID_7F0A0466 = 2131362918;
    public static final int ID_7F0A0783 = 2131363715;
    public static final int ID_7F0A08F7 = 2131364087;
    public static final int ID_7F0A0486 = 2131362950;
    public static final int ID_7F0A0784 = 2131363716;
    public static final int ID_7F0A0900 = 2131364096;
    public static final int ID_7F0A0488 = 2131362952;
    public static final int ID_7F0A079D = 2131363741;
    public static final int ID_7F0A0903 = 2131364099;
    public static final int ID_7F0A0489 = 2131362953;
    public static final int ID_7F0A07A9 = 2131363753;
    public static final int ID_7F0A0905 = 2131364101;
    public static final int ID_7F0A048A = 2131362954;
    public static final int ID_7F0A07AA = 2131363754;
    public static final int ID_7F0A0911 = 2131364113;
    public static final int ID_7F0A04A4 = 2131362980;
    public static final int ID_7F0A07AB = 2131363755;
    public static final int ID_7F0A0916 = 2131364118;
    public static final int ID_7F0A04BC = 2131363004;
    public static final int ID_7F0A07BC = 2131363772;
    public static final int ID_7F0A091A = 2131364122;
    public static final int ID_7F0A04BF = 2131363007;
    public static final int ID_7F0A07D7 = 2131363799;
    public static final int ID_7F0A093A = 2131364154;
    public static final int ID_7F0A04C2 = 2131363010;
    public static final int ID_7F0A07D8 = 2131363800;
    public static final int ID_7F0A0948 = 2131364168;
    public static final int ID_7F0A04C9 = 2131363017;
    public static final int ID_7F0A07DF = 2131363807;
    public static final int ID_7F0A094A = 2131364170;
    public static final int ID_7F0A04E3 = 2131363043;
    public static final int ID_7F0A07E0 = 2131363808;
    public static final int ID_7F0A095F = 2131364191;
    public static final int ID_7F0A04E8 = 2131363048;
    public static final int ID_7F0A07F0 = 2131363824;
    /**
     * 0x0970 is 2416 above the 0x7F0A0000 base, giving 2131364208, and it is the largest value
     * declared. It stays below Integer.MAX_VALUE (2147483647), so every value here is a positive
     * int.
     */
    public static final int ID_7F0A0970 = 2131364208;
    /**
     * 0x000B is 11 above the base, giving 2131361803, and it is the smallest value declared, even
     * though it appears after constants with larger numbers.
     */
    public static final int ID_7F0A000B = 2131361803;
    public static final int ID_7F0A0528 = 2131363112;
    public static final int ID_7F0A07F8 = 2131363832;
    public static final int ID_7F0A000D = 2131361805;
    public static final int ID_7F0A0547 = 2131363143;
    public static final int ID_7F0A07F9 = 2131363833;
    public static final int ID_7F0A000F = 2131361807;
    public static final int ID_7F0A054F = 2131363151;
    public static final int ID_7F0A0804 = 2131363844;
    public static final int ID_7F0A0011 = 2131361809;
    public static final int ID_7F0A0568 = 2131363176;
    public static final int ID_7F0A0805 = 2131363845;
    public static final int ID_7F0A0014 = 2131361812;
    public static final int ID_7F0A0578 = 2131363192;
    public static final int ID_7F0A0806 = 2131363846;
    public static final int ID_7F0A0026 = 2131361830;
    public static final int ID_7F0A05C6 = 2131363270;
    public static final int ID_7F0A0807 = 2131363847;
    public static final int ID_7F0A004B = 2131361867;
    public static final int ID_7F0A05D1 = 2131363281;
    public static final int ID_7F0A0808 = 2131363848;
    public static final int ID_7F0A0054 = 2131361876;
    public static final int ID_7F0A05D3 = 2131363283;
    public static final int ID_7F0A0809 = 2131363849;
    public static final int ID_7F0A00BC = 2131361980;
    public static final int ID_7F0A05D4 = 2131363284;
    public static final int ID_7F0A080A = 2131363850;
    public static final int ID_7F0A00C4 = 2131361988;
    public static final int ID_7F0A05FC = 2131363324;
    public static final int ID_7F0A080B = 2131363851;
    public static final int ID_7F0A00DA = 2131362010;
    public static final int ID_7F0A05FD = 2131363325;
    public static final int ID_7F0A0812 = 2131363858;
    public static final int ID_7F0A010A = 2131362058;
    public static final int ID_7F0A05FE = 2131363326;
    public static final int ID_7F0A0813 = 2131363859;
    public static final int ID_7F0A011B = 2131362075;
    public static final int ID_7F0A062A = 2131363370;
    public static final int ID_7F0A0814 = 2131363860;
    public static final int ID_7F0A014B = 2131362123;
    public static final int ID_7F0A0649 = 2131363401;
    public static final int ID_7F0A0843 = 2131363907;
    public static final int ID_7F0A0159 = 2131362137;
    public static final int ID_7F0A065D = 2131363421;
    public static final int ID_7F0A086C = 2131363948;
    public static final int ID_7F0A015B = 2131362139;
    public static final int ID_7F0A065F = 2131363423;
    public static final int ID_7F0A086D = 2131363949;
    public static final int ID_7F0A016C = 2131362156;
    public static final int ID_7F0A06ED = 2131363565;
    public static final int ID_7F0A086E = 2131363950;
    public static final int ID_7F0A0181 = 2131362177;
    public static final int ID_7F0A0705 = 2131363589;
    public static final int ID_7F0A086F = 2131363951;
    public static final int ID_7F0A01A6 = 2131362214;
    public static final int ID_7F0A070C = 2131363596;
    public static final int ID_7F0A0870 = 2131363952;
    public static final int ID_7F0A020B = 2131362315;
    public static final int ID_7F0A070F = 2131363599;
    public static final int ID_7F0A0871 = 2131363953;
    public static final int ID_7F0A0239 = 2131362361;
    public static final int ID_7F0A0712 = 2131363602;
    public static final int ID_7F0A0872 = 2131363954;
    public static final int ID_7F0A026E = 2131362414;
    public static final int ID_7F0A0714 = 2131363604;
    public static final int ID_7F0A0873 = 2131363955;
    public static final int ID_7F0A0279 = 2131362425;
    public static final int ID_7F0A0719 = 2131363609;
    public static final int ID_7F0A0874 = 2131363956;
    public static final int ID_7F0A028A = 2131362442;
    public static final int ID_7F0A072B = 2131363627;
    public static final int ID_7F0A0875 = 2131363957;
    public static final int ID_7F0A028B = 2131362443;
    public static final int ID_7F0A072F = 2131363631;
    public static final int ID_7F0A0876 = 2131363958;
    public static final int ID_7F0A02B9 = 2131362489;
    public static final int ID_7F0A0730 = 2131363632;
    /**
     * Last entry: 0x0889 is 2185 above the base, giving 2131363977. No name repeats, and since a
     * value follows from its name, no two constants share a number. This matters if several of
     * them are used as case labels in one switch, where Java rejects duplicate labels.
     */
    public static final int ID_7F0A0889 = 2131363977;
}
