/*
 * Supplies fixed lookup data: int arrays of numeric identifiers, attrSet01 through attrSet40, plus
 * int constants that each give a position inside one of those arrays. A caller pairs them by name,
 * reading attrSetNN[attrSetNNIndexK] to get the entry at position K of that array. There are no
 * methods, and every member is public static final, so all users share the same single array
 * instances. The constant values must stay in step with the array contents, because nothing in the
 * code checks that a position still refers to the intended entry.
 */
package app.ui.attrs;

// Attribute and style resources
// Each attrSetNNIndexK holds position K of an attribute within the array attrSetNN.
public final class AttrIds {
    /**
     * Each index constant is an int literal in a static final field, so Java treats it as a
     * compile-time constant and copies its value into the code that uses it. Changing a value here
     * has no effect on already compiled callers until they are rebuilt. Worked example:
     * attrSet04[attrSet04Index1] is attrSet04[1], which is 2130968649.
     */
    public static final int attrSet04Index1 = 1;
    /**
     * attrSet06 holds 42 entries, so its valid positions run from 0 to 41, and the constants for
     * it reach exactly 41. Here attrSet06[39] is 2130969313.
     */
    public static final int attrSet06Index39 = 39;
    public static final int attrSet14Index3 = 3;
    public static final int attrSet22Index1 = 1;
    public static final int attrSet31Index3 = 3;
    public static final int attrSet37Index7 = 7;
    /**
     * attrSet39 is the longest array, with 63 entries at positions 0 to 62. Tracing this one,
     * attrSet39[43] is 2130969233.
     */
    public static final int attrSet39Index43 = 43;
    /**
     * Constants for different arrays are interleaved rather than grouped by array. Their
     * declaration order has no effect, because each one is a literal and none refers to another,
     * so find them by name rather than by what is declared nearby.
     */
    public static final int attrSet04Index2 = 2;
    public static final int attrSet06Index40 = 40;
    public static final int attrSet14Index4 = 4;
    public static final int attrSet22Index2 = 2;
    public static final int attrSet31Index4 = 4;
    public static final int attrSet37Index8 = 8;
    public static final int attrSet39Index44 = 44;
    public static final int attrSet04Index3 = 3;
    public static final int attrSet06Index41 = 41;
    public static final int attrSet14Index5 = 5;
    public static final int attrSet22Index3 = 3;
    public static final int attrSet31Index5 = 5;
    public static final int attrSet37Index9 = 9;
    public static final int attrSet39Index45 = 45;
    public static final int attrSet04Index4 = 4;
    public static final int attrSet14Index6 = 6;
    public static final int attrSet22Index4 = 4;
    public static final int attrSet31Index6 = 6;
    public static final int attrSet37Index10 = 10;
    public static final int attrSet39Index46 = 46;
    public static final int attrSet04Index5 = 5;
    /**
     * attrSet07 has seven entries and a constant for every position from 0 through 6; attrSet07[0]
     * is 2130968713.
     */
    public static final int attrSet07Index0 = 0;
    public static final int attrSet14Index7 = 7;
    public static final int attrSet22Index6 = 6;
    public static final int attrSet31Index7 = 7;
    public static final int attrSet37Index12 = 12;
    public static final int attrSet39Index47 = 47;
    public static final int attrSet04Index6 = 6;
    public static final int attrSet07Index1 = 1;
    public static final int attrSet14Index8 = 8;
    public static final int attrSet22Index7 = 7;
    public static final int attrSet31Index8 = 8;
    public static final int attrSet37Index14 = 14;
    public static final int attrSet39Index48 = 48;
    public static final int attrSet04Index7 = 7;
    public static final int attrSet07Index2 = 2;
    public static final int attrSet14Index9 = 9;
    public static final int attrSet22Index8 = 8;
    public static final int attrSet31Index9 = 9;
    public static final int attrSet39Index49 = 49;
    public static final int attrSet04Index8 = 8;
    public static final int attrSet07Index3 = 3;
    public static final int attrSet14Index10 = 10;
    public static final int attrSet22Index9 = 9;
    public static final int attrSet31Index10 = 10;
    /**
     * attrSet38 holds a single entry, so 0 is its only valid position, and attrSet38[0] is
     * 2130969431.
     */
    public static final int attrSet38Index0 = 0;
    public static final int attrSet39Index50 = 50;
    public static final int attrSet04Index9 = 9;
    public static final int attrSet07Index4 = 4;
    public static final int attrSet14Index11 = 11;
    public static final int attrSet31Index11 = 11;
    public static final int attrSet39Index51 = 51;
    public static final int attrSet04Index10 = 10;
    public static final int attrSet07Index5 = 5;
    public static final int attrSet14Index12 = 12;
    /**
     * attrSet23[0] through attrSet23[3] hold the same four values as attrSet20[1] through
     * attrSet20[4], but the positions differ by one. A constant named for one of these arrays must
     * therefore not be used to index the other.
     */
    public static final int attrSet23Index0 = 0;
    public static final int attrSet31Index12 = 12;
    public static final int attrSet39Index0 = 0;
    public static final int attrSet39Index52 = 52;
    public static final int attrSet04Index11 = 11;
    public static final int attrSet07Index6 = 6;
    public static final int attrSet14Index15 = 15;
    public static final int attrSet23Index1 = 1;
    public static final int attrSet31Index13 = 13;
    public static final int attrSet39Index1 = 1;
    public static final int attrSet39Index55 = 55;
    public static final int attrSet14Index16 = 16;
    public static final int attrSet23Index2 = 2;
    public static final int attrSet31Index14 = 14;
    public static final int attrSet39Index2 = 2;
    public static final int attrSet39Index56 = 56;
    /**
     * attrSet05 has 13 entries, but this is the only constant that names a position in it;
     * attrSet05[3] is 2130968702.
     */
    public static final int attrSet05Index3 = 3;
    public static final int attrSet08Index0 = 0;
    public static final int attrSet23Index3 = 3;
    public static final int attrSet31Index15 = 15;
    public static final int attrSet39Index3 = 3;
    public static final int attrSet39Index57 = 57;
    public static final int attrSet08Index1 = 1;
    public static final int attrSet15Index0 = 0;
    public static final int attrSet23Index4 = 4;
    public static final int attrSet31Index16 = 16;
    public static final int attrSet39Index4 = 4;
    public static final int attrSet39Index58 = 58;
    /**
     * attrSet06[0] is 16842804, which is also the first entry of attrSet29 and of attrSet40.
     */
    public static final int attrSet06Index0 = 0;
    public static final int attrSet23Index5 = 5;
    public static final int attrSet31Index17 = 17;
    public static final int attrSet39Index5 = 5;
    public static final int attrSet39Index59 = 59;
    public static final int attrSet06Index1 = 1;
    public static final int attrSet09Index0 = 0;
    public static final int attrSet16Index0 = 0;
    public static final int attrSet23Index6 = 6;
    public static final int attrSet31Index18 = 18;
    public static final int attrSet39Index6 = 6;
    public static final int attrSet39Index60 = 60;
    public static final int attrSet06Index2 = 2;
    public static final int attrSet09Index1 = 1;
    public static final int attrSet16Index1 = 1;
    public static final int attrSet23Index7 = 7;
    public static final int attrSet31Index19 = 19;
    public static final int attrSet39Index7 = 7;
    public static final int attrSet39Index61 = 61;
    public static final int attrSet06Index3 = 3;
    public static final int attrSet09Index2 = 2;
    public static final int attrSet23Index8 = 8;
    public static final int attrSet31Index20 = 20;
    public static final int attrSet39Index8 = 8;
    public static final int attrSet39Index62 = 62;
    public static final int attrSet06Index4 = 4;
    public static final int attrSet17Index0 = 0;
    public static final int attrSet23Index9 = 9;
    public static final int attrSet39Index9 = 9;
    public static final int attrSet06Index5 = 5;
    public static final int attrSet10Index0 = 0;
    public static final int attrSet17Index1 = 1;
    public static final int attrSet32Index0 = 0;
    public static final int attrSet39Index10 = 10;
    public static final int attrSet40Index0 = 0;
    public static final int attrSet06Index6 = 6;
    public static final int attrSet10Index1 = 1;
    public static final int attrSet17Index2 = 2;
    public static final int attrSet24Index0 = 0;
    public static final int attrSet39Index11 = 11;
    public static final int attrSet40Index1 = 1;
    public static final int attrSet06Index7 = 7;
    public static final int attrSet10Index2 = 2;
    public static final int attrSet24Index1 = 1;
    public static final int attrSet33Index0 = 0;
    public static final int attrSet39Index12 = 12;
    public static final int attrSet40Index2 = 2;
    public static final int attrSet06Index8 = 8;
    public static final int attrSet10Index3 = 3;
    public static final int attrSet18Index0 = 0;
    public static final int attrSet24Index2 = 2;
    public static final int attrSet39Index13 = 13;
    public static final int attrSet06Index9 = 9;
    public static final int attrSet10Index4 = 4;
    public static final int attrSet18Index1 = 1;
    public static final int attrSet24Index3 = 3;
    public static final int attrSet34Index0 = 0;
    public static final int attrSet39Index14 = 14;
    public static final int attrSet06Index10 = 10;
    public static final int attrSet10Index5 = 5;
    public static final int attrSet18Index2 = 2;
    public static final int attrSet24Index4 = 4;
    public static final int attrSet39Index15 = 15;
    public static final int attrSet06Index11 = 11;
    public static final int attrSet10Index6 = 6;
    public static final int attrSet24Index5 = 5;
    public static final int attrSet35Index0 = 0;
    public static final int attrSet39Index16 = 16;
    public static final int attrSet06Index12 = 12;
    public static final int attrSet10Index7 = 7;
    public static final int attrSet19Index0 = 0;
    public static final int attrSet24Index6 = 6;
    public static final int attrSet35Index1 = 1;
    public static final int attrSet39Index17 = 17;
    public static final int attrSet01Index0 = 0;
    public static final int attrSet06Index13 = 13;
    public static final int attrSet10Index8 = 8;
    /**
     * attrSet24[10] is 2130969350, the same value that attrSet20[19] holds. This shows one
     * identifier sitting at different positions in different arrays, each reached only through its
     * own array's constant.
     */
    public static final int attrSet24Index10 = 10;
    public static final int attrSet35Index2 = 2;
    public static final int attrSet39Index18 = 18;
    public static final int attrSet01Index1 = 1;
    public static final int attrSet06Index14 = 14;
    public static final int attrSet10Index9 = 9;
    /**
     * attrSet20[0] is 16842964, the same first value that attrSet01 and attrSet31 begin with.
     */
    public static final int attrSet20Index0 = 0;
    public static final int attrSet24Index11 = 11;
    public static final int attrSet35Index3 = 3;
    public static final int attrSet39Index19 = 19;
    public static final int attrSet01Index2 = 2;
    public static final int attrSet06Index15 = 15;
    public static final int attrSet10Index10 = 10;
    public static final int attrSet20Index1 = 1;
    public static final int attrSet35Index4 = 4;
    public static final int attrSet39Index20 = 20;
    public static final int attrSet01Index3 = 3;
    public static final int attrSet06Index16 = 16;
    public static final int attrSet10Index11 = 11;
    public static final int attrSet20Index2 = 2;
    public static final int attrSet25Index0 = 0;
    public static final int attrSet35Index5 = 5;
    public static final int attrSet39Index21 = 21;
    public static final int attrSet01Index4 = 4;
    public static final int attrSet06Index17 = 17;
    public static final int attrSet10Index12 = 12;
    public static final int attrSet20Index3 = 3;
    public static final int attrSet25Index1 = 1;
    public static final int attrSet35Index6 = 6;
    public static final int attrSet39Index22 = 22;
    public static final int attrSet01Index5 = 5;
    public static final int attrSet06Index18 = 18;
    public static final int attrSet10Index13 = 13;
    public static final int attrSet20Index4 = 4;
    public static final int attrSet35Index7 = 7;
    public static final int attrSet39Index23 = 23;
    public static final int attrSet01Index6 = 6;
    public static final int attrSet06Index19 = 19;
    public static final int attrSet10Index14 = 14;
    public static final int attrSet20Index5 = 5;
    public static final int attrSet26Index0 = 0;
    public static final int attrSet35Index8 = 8;
    public static final int attrSet39Index24 = 24;
    public static final int attrSet01Index7 = 7;
    public static final int attrSet06Index20 = 20;
    public static final int attrSet10Index15 = 15;
    public static final int attrSet20Index6 = 6;
    public static final int attrSet26Index1 = 1;
    public static final int attrSet35Index9 = 9;
    public static final int attrSet39Index25 = 25;
    public static final int attrSet06Index21 = 21;
    public static final int attrSet10Index16 = 16;
    public static final int attrSet20Index7 = 7;
    public static final int attrSet39Index26 = 26;
    public static final int attrSet02Index0 = 0;
    public static final int attrSet06Index22 = 22;
    public static final int attrSet20Index8 = 8;
    public static final int attrSet27Index0 = 0;
    public static final int attrSet36Index0 = 0;
    public static final int attrSet39Index27 = 27;
    public static final int attrSet02Index1 = 1;
    public static final int attrSet06Index23 = 23;
    public static final int attrSet11Index0 = 0;
    public static final int attrSet20Index9 = 9;
    public static final int attrSet27Index1 = 1;
    public static final int attrSet36Index1 = 1;
    public static final int attrSet39Index28 = 28;
    public static final int attrSet06Index24 = 24;
    public static final int attrSet11Index1 = 1;
    public static final int attrSet20Index10 = 10;
    public static final int attrSet36Index2 = 2;
    public static final int attrSet39Index29 = 29;
    public static final int attrSet03Index0 = 0;
    public static final int attrSet06Index25 = 25;
    public static final int attrSet20Index11 = 11;
    public static final int attrSet28Index0 = 0;
    public static final int attrSet36Index3 = 3;
    public static final int attrSet39Index30 = 30;
    public static final int attrSet03Index1 = 1;
    public static final int attrSet06Index26 = 26;
    public static final int attrSet12Index0 = 0;
    public static final int attrSet20Index12 = 12;
    public static final int attrSet28Index1 = 1;
    public static final int attrSet36Index4 = 4;
    public static final int attrSet39Index31 = 31;
    public static final int attrSet03Index2 = 2;
    public static final int attrSet06Index27 = 27;
    public static final int attrSet12Index2 = 2;
    public static final int attrSet20Index13 = 13;
    public static final int attrSet28Index2 = 2;
    public static final int attrSet36Index5 = 5;
    public static final int attrSet39Index32 = 32;
    public static final int attrSet03Index3 = 3;
    public static final int attrSet06Index28 = 28;
    public static final int attrSet12Index3 = 3;
    public static final int attrSet20Index14 = 14;
    public static final int attrSet36Index6 = 6;
    public static final int attrSet39Index33 = 33;
    public static final int attrSet03Index4 = 4;
    public static final int attrSet06Index29 = 29;
    public static final int attrSet12Index4 = 4;
    public static final int attrSet20Index15 = 15;
    public static final int attrSet29Index0 = 0;
    public static final int attrSet36Index7 = 7;
    public static final int attrSet39Index34 = 34;
    public static final int attrSet03Index5 = 5;
    public static final int attrSet06Index30 = 30;
    public static final int attrSet12Index5 = 5;
    public static final int attrSet20Index16 = 16;
    public static final int attrSet29Index1 = 1;
    public static final int attrSet39Index35 = 35;
    public static final int attrSet03Index6 = 6;
    public static final int attrSet06Index31 = 31;
    /**
     * attrSet20 has 21 entries at positions 0 to 20, and this constant together with
     * attrSet20Index20 picks its last two, 2130969350 and 2130969351.
     */
    public static final int attrSet20Index19 = 19;
    public static final int attrSet29Index2 = 2;
    public static final int attrSet37Index0 = 0;
    public static final int attrSet39Index36 = 36;
    public static final int attrSet03Index7 = 7;
    public static final int attrSet06Index32 = 32;
    public static final int attrSet13Index0 = 0;
    public static final int attrSet20Index20 = 20;
    public static final int attrSet37Index1 = 1;
    public static final int attrSet39Index37 = 37;
    public static final int attrSet03Index8 = 8;
    public static final int attrSet06Index33 = 33;
    public static final int attrSet13Index1 = 1;
    public static final int attrSet30Index0 = 0;
    public static final int attrSet37Index2 = 2;
    public static final int attrSet39Index38 = 38;
    public static final int attrSet03Index9 = 9;
    public static final int attrSet06Index34 = 34;
    public static final int attrSet21Index0 = 0;
    public static final int attrSet37Index3 = 3;
    public static final int attrSet39Index39 = 39;
    public static final int attrSet03Index10 = 10;
    public static final int attrSet06Index35 = 35;
    public static final int attrSet14Index0 = 0;
    public static final int attrSet21Index1 = 1;
    public static final int attrSet31Index0 = 0;
    public static final int attrSet37Index4 = 4;
    public static final int attrSet39Index40 = 40;
    public static final int attrSet06Index36 = 36;
    public static final int attrSet14Index1 = 1;
    public static final int attrSet21Index2 = 2;
    public static final int attrSet31Index1 = 1;
    public static final int attrSet37Index5 = 5;
    public static final int attrSet39Index41 = 41;
    /**
     * attrSet04[0] is 16843840, and attrSet04 has 13 entries at positions 0 to 12.
     */
    public static final int attrSet04Index0 = 0;
    public static final int attrSet06Index37 = 37;
    public static final int attrSet14Index2 = 2;
    public static final int attrSet31Index2 = 2;
    public static final int attrSet37Index6 = 6;
    public static final int attrSet39Index42 = 42;
    /**
     * Every array in this class lists its values in strictly ascending order with no repeats
     * inside one array. Because the index constants record positions, inserting or removing a
     * value shifts every later entry, and each constant for that array at or beyond the change
     * must move by the same amount. For example, inserting one value before 2130968889 here would
     * move it from attrSet01[3] to attrSet01[4], and attrSet01Index3 through attrSet01Index7 would
     * each need to grow by one.
     */
    public static final int[] attrSet01 = {16842964, 16843919, 16844096, 2130968889, 2130968913, 2130969118, 2130969119,
            2130969348};
    public static final int[] attrSet02 = {2130969116, 2130969117};
    /**
     * The value 2130968889 appears in several arrays at different positions: attrSet01[3],
     * attrSet03[1], attrSet12[1], attrSet14[4], attrSet20[9], attrSet31[3] and attrSet36[6].
     * Editing it in one array leaves the others unchanged, so each copy must be updated on its
     * own. attrSet03 has 11 entries, and its constants cover every position from 0 to 10.
     */
    public static final int[] attrSet03 = {2130968649, 2130968889, 2130968924, 2130968925, 2130968926, 2130968927,
            2130968928, 2130968986, 2130969223, 2130969225, 2130969226};
    /**
     * attrSet04[11] is 2130969303 and attrSet04[12] is 2130969306. The same pair forms all of
     * attrSet27 and sits at positions 37 and 38 in attrSet06. So the value 2130969303 is reached
     * through attrSet04Index11 in one array and attrSet06Index37 in another.
     */
    public static final int[] attrSet04 = {16843840, 2130968649, 2130968660, 2130968661, 2130968662, 2130968663,
            2130968664, 2130968666, 2130968667, 2130968668, 2130968973, 2130969303, 2130969306};
    /**
     * attrSet05 is ascending like the rest: its two smaller values lead, and attrSet05Index3 lands
     * on the second of the larger ones.
     */
    public static final int[] attrSet05 = {16843071, 16843072, 2130968701, 2130968702, 2130968703, 2130968705,
            2130968706, 2130968707, 2130968801, 2130968802, 2130968804, 2130968805, 2130968807};
    /**
     * attrSet06 is indexed by 42 constants, attrSet06Index0 through attrSet06Index41, one for each
     * entry, so adding or removing an entry anywhere here touches at least one named position.
     */
    public static final int[] attrSet06 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968714, 2130968715, 2130968718, 2130968719, 2130968721, 2130968722, 2130968723, 2130968725, 2130968726,
            2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968736, 2130968737, 2130968738, 2130968740,
            2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968902, 2130968984,
            2130968996, 2130969001, 2130969284, 2130969303, 2130969306, 2130969313, 2130969430, 2130969434};
    public static final int[] attrSet07 = {2130968713, 2130968732, 2130968733, 2130968734, 2130969301, 2130969320,
            2130969322};
    public static final int[] attrSet08 = {2130968745, 2130968748};
    public static final int[] attrSet09 = {2130968746, 2130969164, 2130969302};
    /**
     * attrSet10 has 17 entries, and attrSet10Index0 through attrSet10Index16 name every one of
     * them; attrSet10[16] is 2130969466.
     */
    public static final int[] attrSet10 = {2130968760, 2130968761, 2130968808, 2130968915, 2130968916, 2130968917,
            2130968918, 2130968919, 2130968920, 2130968921, 2130969175, 2130969289, 2130969291, 2130969349, 2130969455,
            2130969456, 2130969466};
    public static final int[] attrSet11 = {2130969060, 2130969061};
    public static final int[] attrSet12 = {2130968759, 2130968889, 2130968922, 2130968984, 2130969313, 2130969318};
    public static final int[] attrSet13 = {2130968658, 2130968659};
    public static final int[] attrSet14 = {16842766, 2130968649, 2130968650, 2130968669, 2130968889, 2130968902,
            2130968929, 2130968930, 2130968984, 2130968994, 2130969174, 2130969268, 2130969284, 2130969303, 2130969306,
            2130969313, 2130969495};
    /**
     * attrSet15 holds one entry, 2130968658, which is also attrSet13[0]. They are separate arrays,
     * so attrSet15Index0 and attrSet13Index0 both equal 0 but refer to different array objects.
     */
    public static final int[] attrSet15 = {2130968658};
    public static final int[] attrSet16 = {2130969038, 2130969122};
    public static final int[] attrSet17 = {16843017, 16843264, 2130968969};
    /**
     * attrSet18 repeats the last three entries of attrSet03. Those sit at positions 8, 9 and 10
     * there but at 0, 1 and 2 here, matching attrSet03Index8 through attrSet03Index10 on one side
     * and attrSet18Index0 through attrSet18Index2 on the other.
     */
    public static final int[] attrSet18 = {2130969223, 2130969225, 2130969226};
    public static final int[] attrSet19 = {16843296};
    /**
     * attrSet20 has 21 entries, with constants for positions 0 through 16 and for 19 and 20.
     */
    public static final int[] attrSet20 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968649,
            2130968650, 2130968817, 2130968889, 2130968995, 2130968997, 2130968998, 2130968999, 2130969002, 2130969003,
            2130969284, 2130969303, 2130969306, 2130969350, 2130969351};
    public static final int[] attrSet21 = {2130968712, 2130969301, 2130969322};
    /**
     * attrSet22 has 10 entries, and attrSet22Index9 picks the last one, 2130969522.
     */
    public static final int[] attrSet22 = {16843277, 2130968841, 2130968842, 2130968843, 2130968844, 2130969209,
            2130969274, 2130969520, 2130969521, 2130969522};
    public static final int[] attrSet23 = {16843191, 16843192, 16843193, 16843194, 2130969022, 2130969031, 2130969032,
            2130969039, 2130969040, 2130969044};
    /**
     * attrSet24 has 12 entries; its constants name positions 0 through 6 plus 10 and 11, and
     * attrSet24[11] is 2130969351.
     */
    public static final int[] attrSet24 = {16843237, 2130968704, 2130968714, 2130968716, 2130968717, 2130968718,
            2130969284, 2130969303, 2130969306, 2130969344, 2130969350, 2130969351};
    /**
     * attrSet25 and attrSet26 have identical contents, but each initializer creates its own array
     * object. As a result, attrSet25 == attrSet26 is false while java.util.Arrays.equals on them
     * is true, and writing to an element of one does not change the other.
     */
    public static final int[] attrSet25 = {2130968699, 2130969496};
    public static final int[] attrSet26 = {2130968699, 2130969496};
    public static final int[] attrSet27 = {2130969303, 2130969306};
    /**
     * attrSet28 and attrSet29 share their last two entries, 16844159 and 2130969121, at positions
     * 1 and 2 in both, so for those two positions the same index works on either array.
     */
    public static final int[] attrSet28 = {16843958, 16844159, 2130969121};
    public static final int[] attrSet29 = {16842804, 16844159, 2130969121};
    public static final int[] attrSet30 = {2130969204};
    /**
     * attrSet31 has 23 entries. Its constants run from attrSet31Index0 to attrSet31Index20, and
     * attrSet31[20] is 2130969179.
     */
    public static final int[] attrSet31 = {16842964, 16842973, 16843039, 2130968889, 2130968977, 2130969021, 2130969023,
            2130969025, 2130969026, 2130969027, 2130969028, 2130969031, 2130969032, 2130969033, 2130969034, 2130969035,
            2130969036, 2130969037, 2130969041, 2130969044, 2130969179, 2130969303, 2130969306};
    /**
     * attrSet32 holds the single value 2130969164, which is also attrSet09[1]; only
     * attrSet32Index0 applies here.
     */
    public static final int[] attrSet32 = {2130969164};
    public static final int[] attrSet33 = {2130969017};
    public static final int[] attrSet34 = {2130968665};
    public static final int[] attrSet35 = {2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968818,
            2130968819, 2130968820, 2130968821, 2130968822};
    public static final int[] attrSet36 = {16843039, 2130968610, 2130968626, 2130968646, 2130968649, 2130968650,
            2130968889, 2130969170};
    /**
     * attrSet37 has 16 entries. Its constants name positions 0 through 10, 12 and 14, and
     * attrSet37[14] is 2130969405.
     */
    public static final int[] attrSet37 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130968958, 2130968967, 2130969405, 2130969433};
    public static final int[] attrSet38 = {2130969431};
    /**
     * attrSet39 holds 63 entries, and its constants reach from attrSet39Index0 to
     * attrSet39Index62, the last entry, 2130969360. Worked example: attrSet39Index55 picks
     * attrSet39[55], which is 2130969336.
     */
    public static final int[] attrSet39 = {16842766, 16842906, 16843088, 2130968675, 2130968676, 2130968677, 2130968678,
            2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968823, 2130968824,
            2130968825, 2130968826, 2130968827, 2130968828, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898,
            2130968899, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968914,
            2130968979, 2130968980, 2130968981, 2130968982, 2130968987, 2130968988, 2130968989, 2130968990, 2130969232,
            2130969233, 2130969234, 2130969235, 2130969236, 2130969246, 2130969247, 2130969248, 2130969264, 2130969265,
            2130969266, 2130969303, 2130969306, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969358,
            2130969359, 2130969360};
    /**
     * attrSet40 has three entries, and attrSet40Index0 through attrSet40Index2 name each of them;
     * attrSet40[2] is 2130968901.
     */
    public static final int[] attrSet40 = {16842804, 2130968900, 2130968901};
}
