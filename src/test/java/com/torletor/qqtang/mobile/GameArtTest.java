/*
 * Rules of GameArt's outfit layers on test indexes: default pose layers replaced by worn items of
 * the same type, z order with the cap last on ties, foot-size fits, family fallbacks, face swaps,
 * the fixed stacking and cap/adornment rules of roles 145-147, and the forge description.
 */
package com.torletor.qqtang.mobile;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameArtTest {
    private GameArt art;

    @Before public void load() throws Exception {
        JSONObject manifest = ArtAssets.json("{'version':1,'wait':{},'icons':{},'poses':{},'layers':['body101',"
                + "'body103','mouth1','face26011','cap5','cap107','cap500','cap321','npack3','leg901','leg902',"
                + "'leg903','leg905','leg906','cloth903','hair10305','body1203','body146','hair1','cloth1','leg1',"
                + "'cladorn2','hair29101','hair29001'],'items':{'1':['cap',5],'2':['npack',3],'3':['leg',901],"
                + "'4':['leg',902],'5':['leg',903],'6':['leg',904],'7':['cloth',903],'8':['mouth',901],"
                + "'9':['hair',5],'10':['body',12],'11':['wing',1],'12':['cap',7],'13':['cladorn',2],"
                + "'14':['cap',500],'15':['cap',321],'16':['mouth',902]},'roles':{"
                + "'1':{'stand':{'body':101,'mouth':1},'walk':{'body':101,'mouth':1}},"
                + "'3':{'stand':{'body':103,'leg':902},'walk':{'body':103,'leg':902}},"
                + "'146':{'stand':{'body':146,'hair':1,'cloth':1,'leg':1},'walk':{'body':146,'hair':1,'cloth':1,'leg':1}}}}");
        JSONObject order = ArtAssets.json("{'npack':5,'body':10,'leg':20,'cloth':20,'cap':20,'cladorn':25,'mouth':30,'face':30,'hair':40}");
        JSONObject z = new JSONObject();
        for (String gait : new String[] {"stand", "walk"}) {
            JSONObject table = new JSONObject();
            for (String direction : new String[] {"right", "up", "left", "down"}) table.put(direction, order);
            z.put(gait, table);
        }
        manifest.put("z", z);
        art = new GameArt(ArtAssets.context(new JSONObject().put("manifest", manifest)
                .put("effects", ArtAssets.json("{'version':1,'layers':[],'forge_levels':{'5':2},'forge_colors':['teal','blue']}"))
                .put("forge", ArtAssets.json("{'1:0':[],'1:1':[]}")).put("atlas-bytes", new JSONObject())));
    }

    private List<String> keys(int role, int... items) { return new ArrayList<>(art.bodyKeys(role, items)); }

    @Test public void wornItemsReplaceDefaultsInZOrderWithTheCapLastOnTies() {
        assertEquals(List.of("body101", "mouth1"), keys(1));
        // npack 5 < body 10 < cap 20 < mouth 30; the wing has no z entry and is skipped.
        assertEquals(List.of("npack3", "body101", "cap5", "mouth1"), keys(1, 11, 1, 2));
        // cloth, leg and cap tie at 20: the cap goes last, the others by name.
        assertEquals(List.of("body101", "cloth903", "leg903", "cap5", "mouth1"), keys(1, 1, 5, 7));
        // Mouth 901 becomes face 26001 + 1 * 10 + 0 and clears the mouth; face 26012 is missing.
        assertEquals(List.of("body101", "face26011"), keys(1, 8));
        assertEquals(List.of("body101", "mouth1"), keys(1, 16));
        // A missing cap 7 falls back to cap 107; role-specific keys for roles up to 22.
        assertEquals(List.of("body101", "cap107", "mouth1"), keys(1, 12));
        assertEquals(List.of("body1203", "leg901", "hair10305"), keys(3, 9, 10));
        assertEquals(List.of(), keys(23, 1));
        assertEquals(List.of(), keys(0));
        assertEquals(List.of(), keys(99, 1));
    }

    @Test public void legsAndClothesFitTheRolesFootSize() {
        assertEquals(List.of("body101", "leg902", "mouth1"), keys(1, 3));     // normal feet: 901 -> 902
        assertEquals(List.of("body103", "leg901"), keys(3));                  // small feet: default 902 -> 901
        assertEquals(List.of("body103", "leg901"), keys(3, 3));
        assertEquals(List.of("body103", "leg905"), keys(3, 5));               // 903 -> 905
        assertEquals(List.of("body103", "leg906"), keys(3, 6));               // 904 -> 906
        assertEquals(List.of("body103", "cloth903", "leg901"), keys(3, 7));   // cloth keeps 903
    }

    @Test public void roles145To147StackFixedAndSwapHairForCaps() {
        // Fixed stacking: body 30, leg 35, cloth 40, hair 60; the cap keeps the table's 20.
        assertEquals(List.of("body146", "leg1", "cloth1", "hair1"), keys(146));
        assertEquals(List.of("cap500", "body146", "leg1", "cloth1", "hair29101"), keys(146, 14));
        assertEquals(List.of("cap321", "body146", "leg1", "cloth1", "hair29001"), keys(146, 15));
        assertEquals(List.of("body146", "cladorn2", "hair1"), keys(146, 13));
    }

    @Test public void forgeDescriptionNeedsALevelAndAKnownColour() throws Exception {
        JSONObject forges = ArtAssets.json("{'1':{'effect':5,'color':1},'2':{'effect':5,'color':0},"
                + "'3':{'effect':5},'4':{'effect':9,'color':1}}");
        assertEquals("锻造 2 级 · 蓝色", art.forgeDescription(1, forges));
        for (int item = 2; item <= 5; item++) assertEquals("", art.forgeDescription(item, forges));
        assertEquals("", art.forgeDescription(1, null));
    }
}
