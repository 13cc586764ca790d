/*
 * Builds fixed, in-memory lists of second-level category entries, with one getter per top-level
 * group, from literals compiled into the class, so nothing is read from disk or the network. Each
 * entry pairs an integer category id with a Chinese label and a third int argument. In six of the
 * seven lists that argument is an R.drawable constant; the seed-and-seedling list passes -1 for
 * every entry. The class keeps no fields, so the getters share no state and can be called in any
 * order, any number of times. Every call allocates new ArcTypeBean objects and a new ArrayList, so
 * adding or changing a category here means editing and rebuilding the code.
 */
package com.velvalia.net.utils;

import com.velvalia.net.R;
import com.velvalia.net.bean.ArcTypeBean;

import java.util.ArrayList;

/**
 * No constructor is declared, so the implicit no-argument one is used. Every getter is an instance
 * method even though none reads instance data, so callers must create an ArcTypeUtil before asking
 * for a list.
 */
public class ArcTypeUtil {

    //种子与苗木二级分类列表
    public ArrayList<ArcTypeBean> getZhongmiao() {
        // Builds 53 entries in the order of the add calls, and that order is the order of the
        // returned list. Ids are not sorted: 225 is added before 224, and 216 comes nineteenth.
        // Anything that shows or walks this list therefore follows insertion order, not id order.
        // Unlike the other six getters, every entry here passes the literal -1 instead of an
        // R.drawable constant as its third argument.
        ArrayList<ArcTypeBean> zhongmiaos = new ArrayList<>();
        // The first entry is id 225, not the smallest id. Moving this add call changes which entry
        // sits at index 0 of the result.
        ArcTypeBean zhongmiao1 = new ArcTypeBean(225, "育苗基地", -1);
        zhongmiaos.add(zhongmiao1);
        ArcTypeBean zhongmiao2 = new ArcTypeBean(227, "技术服务", -1);
        zhongmiaos.add(zhongmiao2);
        ArcTypeBean zhongmiao3 = new ArcTypeBean(224, "白菜种子", -1);
        zhongmiaos.add(zhongmiao3);
        ArcTypeBean zhongmiao4 = new ArcTypeBean(254, "芹菜种子", -1);
        zhongmiaos.add(zhongmiao4);
        ArcTypeBean zhongmiao5 = new ArcTypeBean(255, "莴苣种子", -1);
        zhongmiaos.add(zhongmiao5);
        ArcTypeBean zhongmiao6 = new ArcTypeBean(256, "香菜种子", -1);
        zhongmiaos.add(zhongmiao6);
        ArcTypeBean zhongmiao7 = new ArcTypeBean(257, "油菜种子", -1);
        zhongmiaos.add(zhongmiao7);
        ArcTypeBean zhongmiao8 = new ArcTypeBean(260, "黄瓜种子", -1);
        zhongmiaos.add(zhongmiao8);
        ArcTypeBean zhongmiao9 = new ArcTypeBean(261, "南瓜种子", -1);
        zhongmiaos.add(zhongmiao9);
        ArcTypeBean zhongmiao10 = new ArcTypeBean(259, "冬瓜种子", -1);
        zhongmiaos.add(zhongmiao10);
        ArcTypeBean zhongmiao11 = new ArcTypeBean(262, "葫芦种子", -1);
        zhongmiaos.add(zhongmiao11);
        ArcTypeBean zhongmiao12 = new ArcTypeBean(223, "西瓜种子", -1);
        zhongmiaos.add(zhongmiao12);
        ArcTypeBean zhongmiao13 = new ArcTypeBean(258, "甜瓜种子", -1);
        zhongmiaos.add(zhongmiao13);
        ArcTypeBean zhongmiao14 = new ArcTypeBean(263, "木瓜种子", -1);
        zhongmiaos.add(zhongmiao14);
        ArcTypeBean zhongmiao15 = new ArcTypeBean(264, "哈密瓜种子", -1);
        zhongmiaos.add(zhongmiao15);
        ArcTypeBean zhongmiao16 = new ArcTypeBean(222, "马铃薯种薯", -1);
        zhongmiaos.add(zhongmiao16);
        ArcTypeBean zhongmiao17 = new ArcTypeBean(265, "红薯种苗", -1);
        zhongmiaos.add(zhongmiao17);
        ArcTypeBean zhongmiao18 = new ArcTypeBean(266, "山药种苗", -1);
        zhongmiaos.add(zhongmiao18);
        ArcTypeBean zhongmiao19 = new ArcTypeBean(216, "番茄种子", -1);
        zhongmiaos.add(zhongmiao19);
        ArcTypeBean zhongmiao20 = new ArcTypeBean(267, "辣椒种子", -1);
        zhongmiaos.add(zhongmiao20);
        ArcTypeBean zhongmiao21 = new ArcTypeBean(268, "茄子种子", -1);
        zhongmiaos.add(zhongmiao21);
        ArcTypeBean zhongmiao22 = new ArcTypeBean(221, "葱蒜种子", -1);
        zhongmiaos.add(zhongmiao22);
        ArcTypeBean zhongmiao23 = new ArcTypeBean(220, "萝卜种子", -1);
        zhongmiaos.add(zhongmiao23);
        ArcTypeBean zhongmiao24 = new ArcTypeBean(219, "甘蓝种子", -1);
        zhongmiaos.add(zhongmiao24);
        ArcTypeBean zhongmiao25 = new ArcTypeBean(218, "豆类种子", -1);
        zhongmiaos.add(zhongmiao25);
        // Id 60 breaks the 216 to 269 run that most entries in this list use. Ids here are not
        // drawn from one contiguous block per list.
        ArcTypeBean zhongmiao26 = new ArcTypeBean(60, "花卉种子", -1);
        zhongmiaos.add(zhongmiao26);
        ArcTypeBean zhongmiao27 = new ArcTypeBean(229, "苹果苗", -1);
        zhongmiaos.add(zhongmiao27);
        ArcTypeBean zhongmiao28 = new ArcTypeBean(230, "梨树苗", -1);
        zhongmiaos.add(zhongmiao28);
        ArcTypeBean zhongmiao29 = new ArcTypeBean(236, "山楂苗", -1);
        zhongmiaos.add(zhongmiao29);
        ArcTypeBean zhongmiao30 = new ArcTypeBean(248, "柑橘类", -1);
        zhongmiaos.add(zhongmiao30);
        ArcTypeBean zhongmiao31 = new ArcTypeBean(234, "枣树苗", -1);
        zhongmiaos.add(zhongmiao31);
        ArcTypeBean zhongmiao32 = new ArcTypeBean(243, "杨梅苗", -1);
        zhongmiaos.add(zhongmiao32);
        ArcTypeBean zhongmiao33 = new ArcTypeBean(235, "樱桃苗", -1);
        zhongmiaos.add(zhongmiao33);
        ArcTypeBean zhongmiao34 = new ArcTypeBean(241, "李子苗", -1);
        zhongmiaos.add(zhongmiao34);
        ArcTypeBean zhongmiao35 = new ArcTypeBean(238, "杏树苗", -1);
        zhongmiaos.add(zhongmiao35);
        ArcTypeBean zhongmiao36 = new ArcTypeBean(232, "桃树苗", -1);
        zhongmiaos.add(zhongmiao36);
        ArcTypeBean zhongmiao37 = new ArcTypeBean(251, "草莓苗", -1);
        zhongmiaos.add(zhongmiao37);
        ArcTypeBean zhongmiao38 = new ArcTypeBean(231, "葡萄苗", -1);
        zhongmiaos.add(zhongmiao38);
        ArcTypeBean zhongmiao39 = new ArcTypeBean(252, "猕猴桃", -1);
        zhongmiaos.add(zhongmiao39);
        ArcTypeBean zhongmiao40 = new ArcTypeBean(244, "石榴苗", -1);
        zhongmiaos.add(zhongmiao40);
        ArcTypeBean zhongmiao41 = new ArcTypeBean(237, "柿子苗", -1);
        zhongmiaos.add(zhongmiao41);
        ArcTypeBean zhongmiao42 = new ArcTypeBean(233, "核桃苗", -1);
        zhongmiaos.add(zhongmiao42);
        ArcTypeBean zhongmiao43 = new ArcTypeBean(242, "板栗苗", -1);
        zhongmiaos.add(zhongmiao43);
        ArcTypeBean zhongmiao44 = new ArcTypeBean(253, "银杏苗", -1);
        zhongmiaos.add(zhongmiao44);
        ArcTypeBean zhongmiao45 = new ArcTypeBean(269, "香蕉苗", -1);
        zhongmiaos.add(zhongmiao45);
        ArcTypeBean zhongmiao46 = new ArcTypeBean(249, "甘蔗苗", -1);
        zhongmiaos.add(zhongmiao46);
        ArcTypeBean zhongmiao47 = new ArcTypeBean(247, "木瓜苗", -1);
        zhongmiaos.add(zhongmiao47);
        ArcTypeBean zhongmiao48 = new ArcTypeBean(245, "荔枝苗", -1);
        zhongmiaos.add(zhongmiao48);
        ArcTypeBean zhongmiao49 = new ArcTypeBean(239, "龙眼苗", -1);
        zhongmiaos.add(zhongmiao49);
        ArcTypeBean zhongmiao50 = new ArcTypeBean(240, "芒果苗", -1);
        zhongmiaos.add(zhongmiao50);
        ArcTypeBean zhongmiao51 = new ArcTypeBean(246, "蜜柚苗", -1);
        zhongmiaos.add(zhongmiao51);
        // Id 53 is another low outlier near the end of the list. Together with 60 and 30, this
        // shows that position and id are independent.
        ArcTypeBean zhongmiao52 = new ArcTypeBean(53, "绿化苗木", -1);
        zhongmiaos.add(zhongmiao52);
        // The last entry, id 30, also sits far below the rest of the seed ids. Any new entry added
        // after it becomes the final element instead.
        ArcTypeBean zhongmiao53 = new ArcTypeBean(30, "其他种苗", -1);
        zhongmiaos.add(zhongmiao53);
        // The list and its beans are created fresh on each call. A caller that removes, reorders
        // or edits entries changes only its own copy, and the next call returns the full 53 again.
        return zhongmiaos;
    }

    //其他农副产品二级分类列表
    public ArrayList<ArcTypeBean> getQitas() {
        // Builds 10 entries, each with an R.drawable icon whose name starts with home_, in the
        // order of the add calls below.
        ArrayList<ArcTypeBean> qitas = new ArrayList<>();
        // Id 152 is also passed by getShucais, with a different label and icon. An id alone
        // therefore does not pick one label across the lists this class returns.
        ArcTypeBean qita1 = new ArcTypeBean(152, "菇类", R.drawable.home_gulei);
        qitas.add(qita1);
        ArcTypeBean qita2 = new ArcTypeBean(193, "禽蛋制品", R.drawable.home_qindan);
        qitas.add(qita2);
        ArcTypeBean qita3 = new ArcTypeBean(110, "烟叶", R.drawable.home_yanye);
        qitas.add(qita3);
        ArcTypeBean qita4 = new ArcTypeBean(111, "蜂产品", R.drawable.home_fengchanpin);
        qitas.add(qita4);
        ArcTypeBean qita5 = new ArcTypeBean(113, "原木", R.drawable.home_yuanmu);
        qitas.add(qita5);
        ArcTypeBean qita6 = new ArcTypeBean(114, "蚕茧", R.drawable.home_canjian);
        qitas.add(qita6);
        ArcTypeBean qita7 = new ArcTypeBean(115, "干菜", R.drawable.home_gancai);
        qitas.add(qita7);
        ArcTypeBean qita8 = new ArcTypeBean(116, "中药材", R.drawable.home_zhongcaoyao);
        qitas.add(qita8);
        ArcTypeBean qita9 = new ArcTypeBean(99, "茶叶", R.drawable.home_chaye);
        qitas.add(qita9);
        // Id 194 is the last of the 10 entries, so it stays at the end of the returned list unless
        // an add call is placed after it.
        ArcTypeBean qita10 = new ArcTypeBean(194, "其他农副", R.drawable.home_qitanongfu);
        qitas.add(qita10);
        return qitas;
    }

    //畜禽二级分类列表
    public ArrayList<ArcTypeBean> getChuqins() {
        // Builds 12 entries. The first is id 57, and the rest run from 32 to 42 in steps of one,
        // so list position again differs from id order.
        ArrayList<ArcTypeBean> chuqins = new ArrayList<>();
        // Id 57 is placed first even though it is the largest id in this list. Code that expects
        // the list to start at 32 would be off by one position.
        ArcTypeBean chuqin1 = new ArcTypeBean(57, "特种养殖", R.drawable.home_teshuyangzhi);
        chuqins.add(chuqin1);
        ArcTypeBean chuqin2 = new ArcTypeBean(32, "奶牛", R.drawable.home_nainiu);
        chuqins.add(chuqin2);
        ArcTypeBean chuqin3 = new ArcTypeBean(33, "肉牛", R.drawable.home_rouniu);
        chuqins.add(chuqin3);
        ArcTypeBean chuqin4 = new ArcTypeBean(34, "绵羊", R.drawable.home_mianyang);
        chuqins.add(chuqin4);
        ArcTypeBean chuqin5 = new ArcTypeBean(35, "山羊", R.drawable.home_yang);
        chuqins.add(chuqin5);
        ArcTypeBean chuqin6 = new ArcTypeBean(36, "马属动物", R.drawable.home_ma);
        chuqins.add(chuqin6);
        ArcTypeBean chuqin7 = new ArcTypeBean(37, "兔", R.drawable.home_tuzi);
        chuqins.add(chuqin7);
        ArcTypeBean chuqin8 = new ArcTypeBean(38, "鸡", R.drawable.home_ji);
        chuqins.add(chuqin8);
        ArcTypeBean chuqin9 = new ArcTypeBean(39, "鸭", R.drawable.home_ya);
        chuqins.add(chuqin9);
        ArcTypeBean chuqin10 = new ArcTypeBean(40, "鹅", R.drawable.home_e);
        chuqins.add(chuqin10);
        ArcTypeBean chuqin11 = new ArcTypeBean(41, "猪", R.drawable.home_zhu);
        chuqins.add(chuqin11);
        // Id 42 closes the consecutive run that starts at 32 two entries above with the id that
        // follows it. It is the twelfth and last entry added.
        ArcTypeBean chuqin12 = new ArcTypeBean(42, "水产", R.drawable.home_shuichan);
        chuqins.add(chuqin12);
        return chuqins;
    }

    //粮油二级分类列表
    public ArrayList<ArcTypeBean> getLiangyous() {
        // Builds 23 entries with home_ icons. Their ids mix a run from 73 to 85 with 112, 118, 170
        // to 173 and 175 to 179.
        ArrayList<ArcTypeBean> liangyous = new ArrayList<>();
        ArcTypeBean liangyou1 = new ArcTypeBean(80, "稻米", R.drawable.home_daomi);
        liangyous.add(liangyou1);
        ArcTypeBean liangyou2 = new ArcTypeBean(74, "小麦", R.drawable.home_xiaomai);
        liangyous.add(liangyou2);
        ArcTypeBean liangyou3 = new ArcTypeBean(76, "玉米", R.drawable.home_yumi);
        liangyous.add(liangyou3);
        // Id 112 falls between ids 111 and 113, which getQitas uses. Ids from different getters
        // share one numbering space and interleave rather than occupying separate ranges.
        ArcTypeBean liangyou4 = new ArcTypeBean(112, "棉花", R.drawable.home_mianhua);
        liangyous.add(liangyou4);
        ArcTypeBean liangyou5 = new ArcTypeBean(77, "杂粮", R.drawable.home_zaliang);
        liangyous.add(liangyou5);
        ArcTypeBean liangyou6 = new ArcTypeBean(78, "大豆", R.drawable.home_dadou);
        liangyous.add(liangyou6);
        // Id 118 also sits outside this list's main run of 73 to 85. It is one of several ids here
        // taken from higher up in the shared numbering.
        ArcTypeBean liangyou7 = new ArcTypeBean(118, "花生", R.drawable.home_huasheng);
        liangyous.add(liangyou7);
        ArcTypeBean liangyou8 = new ArcTypeBean(170, "芝麻", R.drawable.home_zima);
        liangyous.add(liangyou8);
        ArcTypeBean liangyou9 = new ArcTypeBean(73, "菜籽", R.drawable.home_caizi);
        liangyous.add(liangyou9);
        ArcTypeBean liangyou10 = new ArcTypeBean(75, "棉籽", R.drawable.home_mianzi);
        liangyous.add(liangyou10);
        ArcTypeBean liangyou11 = new ArcTypeBean(82, "菜油", R.drawable.home_caiyou);
        liangyous.add(liangyou11);
        ArcTypeBean liangyou12 = new ArcTypeBean(81, "花生油", R.drawable.home_huashengyou);
        liangyous.add(liangyou12);
        ArcTypeBean liangyou13 = new ArcTypeBean(83, "芝麻油", R.drawable.home_zimayou);
        liangyous.add(liangyou13);
        ArcTypeBean liangyou14 = new ArcTypeBean(84, "棉油", R.drawable.home_mianyou);
        liangyous.add(liangyou14);
        ArcTypeBean liangyou15 = new ArcTypeBean(85, "豆油", R.drawable.home_douyou);
        liangyous.add(liangyou15);
        ArcTypeBean liangyou16 = new ArcTypeBean(171, "棕榈油", R.drawable.home_zonglvyou);
        liangyous.add(liangyou16);
        ArcTypeBean liangyou17 = new ArcTypeBean(172, "玉米油", R.drawable.home_yumiyou);
        liangyous.add(liangyou17);
        // Ids 175 to 179 run consecutively across these five entries. Id 174 is skipped here and
        // used instead by getNongzi.
        ArcTypeBean liangyou18 = new ArcTypeBean(175, "豆粕", R.drawable.home_doubo);
        liangyous.add(liangyou18);
        ArcTypeBean liangyou19 = new ArcTypeBean(176, "菜粕", R.drawable.home_caibo);
        liangyous.add(liangyou19);
        ArcTypeBean liangyou20 = new ArcTypeBean(177, "棉粕", R.drawable.home_mianbo);
        liangyous.add(liangyou20);
        ArcTypeBean liangyou21 = new ArcTypeBean(178, "花生粕", R.drawable.home_huashengbo);
        liangyous.add(liangyou21);
        ArcTypeBean liangyou22 = new ArcTypeBean(179, "杂粕", R.drawable.home_zabo);
        liangyous.add(liangyou22);
        // Id 173 is added last although smaller ids such as 175 come before it. It stays at the
        // end only because of the order of the add calls.
        ArcTypeBean liangyou23 = new ArcTypeBean(173, "其他", R.drawable.home_qitaliangyou);
        liangyous.add(liangyou23);
        return liangyous;
    }

    //蔬菜二级分类列表
    public ArrayList<ArcTypeBean> getShucais() {
        // Builds 42 entries with home_ icons, in insertion order. Ids range from 43 to 303 and are
        // not sorted; for example 288 is added before 160.
        ArrayList<ArcTypeBean> shucais = new ArrayList<>();
        ArcTypeBean shucai1 = new ArcTypeBean(87, "白菜", R.drawable.home_dabaicai);
        shucais.add(shucai1);
        ArcTypeBean shucai2 = new ArcTypeBean(93, "辣椒", R.drawable.home_lajiao);
        shucais.add(shucai2);
        ArcTypeBean shucai3 = new ArcTypeBean(155, "大蒜", R.drawable.home_dasuan);
        shucais.add(shucai3);
        // Id 288 appears fourth while nearby ids such as 289 and 290 appear near the end. Entries
        // with close ids are not kept together.
        ArcTypeBean shucai4 = new ArcTypeBean(288, "蒜苔", R.drawable.home_suantai);
        shucais.add(shucai4);
        ArcTypeBean shucai5 = new ArcTypeBean(160, "四季豆", R.drawable.home_sijidou);
        shucais.add(shucai5);
        ArcTypeBean shucai6 = new ArcTypeBean(151, "土豆", R.drawable.home_tudou);
        shucais.add(shucai6);
        ArcTypeBean shucai7 = new ArcTypeBean(296, "小白菜", R.drawable.home_xiaobaicai);
        shucais.add(shucai7);
        ArcTypeBean shucai8 = new ArcTypeBean(298, "油麦菜", R.drawable.home_youmaicai);
        shucais.add(shucai8);
        ArcTypeBean shucai9 = new ArcTypeBean(299, "生菜", R.drawable.home_shengcai);
        shucais.add(shucai9);
        ArcTypeBean shucai10 = new ArcTypeBean(303, "芦笋", R.drawable.home_lusun);
        shucais.add(shucai10);
        ArcTypeBean shucai11 = new ArcTypeBean(297, "蒜苗", R.drawable.home_suanmiao);
        shucais.add(shucai11);
        ArcTypeBean shucai12 = new ArcTypeBean(301, "茼蒿", R.drawable.home_tonghao);
        shucais.add(shucai12);
        ArcTypeBean shucai13 = new ArcTypeBean(92, "西红柿", R.drawable.home_fanque);
        shucais.add(shucai13);
        ArcTypeBean shucai14 = new ArcTypeBean(89, "萝卜", R.drawable.home_luobo);
        shucais.add(shucai14);
        ArcTypeBean shucai15 = new ArcTypeBean(94, "大葱", R.drawable.home_dacong);
        shucais.add(shucai15);
        ArcTypeBean shucai16 = new ArcTypeBean(96, "冬瓜", R.drawable.home_donggua);
        shucais.add(shucai16);
        ArcTypeBean shucai17 = new ArcTypeBean(95, "韭菜", R.drawable.home_jiucai);
        shucais.add(shucai17);
        ArcTypeBean shucai18 = new ArcTypeBean(90, "黄瓜", R.drawable.home_huanggua);
        shucais.add(shucai18);
        ArcTypeBean shucai19 = new ArcTypeBean(91, "茄子", R.drawable.home_qiezi);
        shucais.add(shucai19);
        ArcTypeBean shucai20 = new ArcTypeBean(158, "菜花", R.drawable.home_caihua);
        shucais.add(shucai20);
        // Id 43 is the smallest id in this list and sits in the middle of it. Code that looks
        // entries up by id has to scan or index them rather than rely on order.
        ArcTypeBean shucai21 = new ArcTypeBean(43, "豆角", R.drawable.home_doujiao);
        shucais.add(shucai21);
        ArcTypeBean shucai22 = new ArcTypeBean(156, "南瓜", R.drawable.home_nangua);
        shucais.add(shucai22);
        ArcTypeBean shucai23 = new ArcTypeBean(157, "芹菜", R.drawable.home_qincai);
        shucais.add(shucai23);
        ArcTypeBean shucai24 = new ArcTypeBean(159, "生姜", R.drawable.home_shengjiang);
        shucais.add(shucai24);
        ArcTypeBean shucai25 = new ArcTypeBean(88, "洋葱", R.drawable.home_yangcong);
        shucais.add(shucai25);
        ArcTypeBean shucai26 = new ArcTypeBean(275, "甘蓝", R.drawable.home_ganlan);
        shucais.add(shucai26);
        ArcTypeBean shucai27 = new ArcTypeBean(276, "香菜", R.drawable.home_xiangcai);
        shucais.add(shucai27);
        ArcTypeBean shucai28 = new ArcTypeBean(273, "西葫芦", R.drawable.home_xihulu);
        shucais.add(shucai28);
        ArcTypeBean shucai29 = new ArcTypeBean(277, "菠菜", R.drawable.home_bocai);
        shucais.add(shucai29);
        ArcTypeBean shucai30 = new ArcTypeBean(278, "莴苣", R.drawable.home_woju);
        shucais.add(shucai30);
        ArcTypeBean shucai31 = new ArcTypeBean(284, "莲藕", R.drawable.home_lianou);
        shucais.add(shucai31);
        ArcTypeBean shucai32 = new ArcTypeBean(274, "山药", R.drawable.home_shanyao);
        shucais.add(shucai32);
        ArcTypeBean shucai33 = new ArcTypeBean(289, "芥菜", R.drawable.home_jiecai);
        shucais.add(shucai33);
        // Id 79 falls between 78 and 80, which getLiangyous uses. This is another sign that every
        // getter draws from one shared id sequence.
        ArcTypeBean shucai34 = new ArcTypeBean(79, "红薯", R.drawable.home_hongshu);
        shucais.add(shucai34);
        ArcTypeBean shucai35 = new ArcTypeBean(287, "芋头", R.drawable.home_yutou);
        shucais.add(shucai35);
        ArcTypeBean shucai36 = new ArcTypeBean(290, "苦瓜", R.drawable.home_kugua);
        shucais.add(shucai36);
        ArcTypeBean shucai37 = new ArcTypeBean(291, "丝瓜", R.drawable.home_sigua);
        shucais.add(shucai37);
        ArcTypeBean shucai38 = new ArcTypeBean(292, "西兰花", R.drawable.home_xilanhua);
        shucais.add(shucai38);
        ArcTypeBean shucai39 = new ArcTypeBean(302, "木耳", R.drawable.home_muer);
        shucais.add(shucai39);
        // Id 152 is the same id that getQitas passes with a different label and drawable. A
        // reverse lookup from id to entry across lists would find two matches.
        ArcTypeBean shucai40 = new ArcTypeBean(152, "香菇", R.drawable.home_xianggu);
        shucais.add(shucai40);
        // Id 161 is added second to last, after ids as high as 302. Only the add order decides its
        // position.
        ArcTypeBean shucai41 = new ArcTypeBean(161, "加工品", R.drawable.home_jiagongpin);
        shucais.add(shucai41);
        ArcTypeBean shucai42 = new ArcTypeBean(98, "其他蔬菜", R.drawable.home_qitashucai);
        shucais.add(shucai42);
        return shucais;
    }

    //果品二级分类列表
    public ArrayList<ArcTypeBean> getGuaguos() {
        // Builds 36 entries with home_ icons. The blank lines between the add pairs do not change
        // the result, which is still in the order of the add calls.
        ArrayList<ArcTypeBean> guaguos = new ArrayList<>();


        // Id 2 is the smallest id and is added first. Later entries jump to 10, then 5, then 305,
        // so ids are neither sorted nor contiguous.
        ArcTypeBean guaguo1 = new ArcTypeBean(2, "苹果", R.drawable.home_pingguo);
        guaguos.add(guaguo1);

        ArcTypeBean guaguo2 = new ArcTypeBean(10, "香蕉", R.drawable.home_xiangjiao);
        guaguos.add(guaguo2);

        ArcTypeBean guaguo3 = new ArcTypeBean(5, "西瓜", R.drawable.home_xigua);
        guaguos.add(guaguo3);

        ArcTypeBean guaguo4 = new ArcTypeBean(305, "甜瓜", R.drawable.home_xianggua);
        guaguos.add(guaguo4);

        ArcTypeBean guaguo5 = new ArcTypeBean(11, "梨", R.drawable.home_lizi);
        guaguos.add(guaguo5);

        // Id 207 sits far outside the low range of 2 to 31 that most fruit ids use. Among the
        // other fruit ids, 228, 279 to 283 and 305 to 311 also lie outside that range.
        ArcTypeBean guaguo6 = new ArcTypeBean(207, "甘蔗", R.drawable.home_ganze);
        guaguos.add(guaguo6);

        ArcTypeBean guaguo7 = new ArcTypeBean(16, "蜜桃", R.drawable.home_mitao);
        guaguos.add(guaguo7);

        ArcTypeBean guaguo8 = new ArcTypeBean(307, "油桃", R.drawable.home_youtao);
        guaguos.add(guaguo8);

        ArcTypeBean guaguo9 = new ArcTypeBean(13, "蜜桔", R.drawable.home_miju);
        guaguos.add(guaguo9);

        ArcTypeBean guaguo10 = new ArcTypeBean(309, "沙糖桔", R.drawable.home_shatangju);
        guaguos.add(guaguo10);

        ArcTypeBean guaguo11 = new ArcTypeBean(310, "椪柑", R.drawable.home_penggan);
        guaguos.add(guaguo11);

        ArcTypeBean guaguo12 = new ArcTypeBean(311, "脐橙", R.drawable.home_jicheng);
        guaguos.add(guaguo12);

        ArcTypeBean guaguo13 = new ArcTypeBean(14, "山楂", R.drawable.home_shanzha);
        guaguos.add(guaguo13);

        ArcTypeBean guaguo14 = new ArcTypeBean(15, "葡萄", R.drawable.home_putao);
        guaguos.add(guaguo14);

        ArcTypeBean guaguo15 = new ArcTypeBean(17, "菠萝", R.drawable.home_boluo);
        guaguos.add(guaguo15);

        ArcTypeBean guaguo16 = new ArcTypeBean(18, "草莓", R.drawable.home_caomei);
        guaguos.add(guaguo16);

        ArcTypeBean guaguo17 = new ArcTypeBean(228, "龙眼", R.drawable.home_longyan);
        guaguos.add(guaguo17);

        ArcTypeBean guaguo18 = new ArcTypeBean(23, "杏子", R.drawable.home_xingzi);
        guaguos.add(guaguo18);

        // This entry uses home_lizi2, while id 11 above uses home_lizi. The two entries therefore
        // resolve to different drawables even though their resource names differ only by the
        // trailing digit.
        ArcTypeBean guaguo19 = new ArcTypeBean(308, "李子", R.drawable.home_lizi2);
        guaguos.add(guaguo19);

        ArcTypeBean guaguo20 = new ArcTypeBean(20, "核桃", R.drawable.home_hetao);
        guaguos.add(guaguo20);

        ArcTypeBean guaguo21 = new ArcTypeBean(21, "板栗", R.drawable.home_banli);
        guaguos.add(guaguo21);

        ArcTypeBean guaguo22 = new ArcTypeBean(22, "瓜子", R.drawable.home_guazi);
        guaguos.add(guaguo22);

        // Id 19 is added twenty-third, after higher ids such as 228 and 308. Insertion order, not
        // id, again sets its index.
        ArcTypeBean guaguo23 = new ArcTypeBean(19, "哈密瓜", R.drawable.home_hamigua);
        guaguos.add(guaguo23);

        ArcTypeBean guaguo24 = new ArcTypeBean(26, "柿子", R.drawable.home_shizhi);
        guaguos.add(guaguo24);

        ArcTypeBean guaguo25 = new ArcTypeBean(27, "荔枝", R.drawable.home_lizhi);
        guaguos.add(guaguo25);

        ArcTypeBean guaguo26 = new ArcTypeBean(28, "柚子", R.drawable.home_youzi);
        guaguos.add(guaguo26);

        ArcTypeBean guaguo27 = new ArcTypeBean(29, "枣", R.drawable.home_zaozi);
        guaguos.add(guaguo27);

        ArcTypeBean guaguo28 = new ArcTypeBean(279, "芒果", R.drawable.home_mangguo);
        guaguos.add(guaguo28);

        ArcTypeBean guaguo29 = new ArcTypeBean(25, "樱桃", R.drawable.home_yingtao);
        guaguos.add(guaguo29);

        ArcTypeBean guaguo30 = new ArcTypeBean(281, "枇杷", R.drawable.home_pipa);
        guaguos.add(guaguo30);

        ArcTypeBean guaguo31 = new ArcTypeBean(282, "火龙果", R.drawable.home_huolongguo);
        guaguos.add(guaguo31);

        ArcTypeBean guaguo32 = new ArcTypeBean(283, "石榴", R.drawable.home_shiliu);
        guaguos.add(guaguo32);

        ArcTypeBean guaguo33 = new ArcTypeBean(280, "猕猴桃", R.drawable.home_mihoutao);
        guaguos.add(guaguo33);

        ArcTypeBean guaguo34 = new ArcTypeBean(306, "圣女果", R.drawable.home_shengnvguo);
        guaguos.add(guaguo34);

        ArcTypeBean guaguo35 = new ArcTypeBean(24, "杨梅", R.drawable.home_yangmei);
        guaguos.add(guaguo35);

        // Id 31 is the last entry, so it is always the final element of the returned list unless
        // new add calls are placed after it.
        ArcTypeBean guaguo36 = new ArcTypeBean(31, "其他果品", R.drawable.home_qitashuiguo);
        guaguos.add(guaguo36);
        // Returns the newly built list of 36 entries. Each call repeats the full construction.
        return guaguos;
    }

    //农资二级分类列表
    public ArrayList<ArcTypeBean> getNongzi() {
        // Builds 8 entries whose icons come from drawables named with the gongqiu_type_ prefix,
        // not the home_ prefix used by the other lists with icons.
        ArrayList<ArcTypeBean> nongzis = new ArrayList<>();
        ArcTypeBean nongzi1 = new ArcTypeBean(62, "肥料", R.drawable.gongqiu_type_feiliao);
        nongzis.add(nongzi1);
        ArcTypeBean nongzi2 = new ArcTypeBean(66, "饲料", R.drawable.gongqiu_type_siliao);
        nongzis.add(nongzi2);
        ArcTypeBean nongzi3 = new ArcTypeBean(64, "农药", R.drawable.gongqiu_type_nongyao);
        nongzis.add(nongzi3);
        ArcTypeBean nongzi4 = new ArcTypeBean(65, "兽药", R.drawable.gongqiu_type_shouyao);
        nongzis.add(nongzi4);
        ArcTypeBean nongzi5 = new ArcTypeBean(63, "农膜", R.drawable.gongqiu_type_nongmo);
        nongzis.add(nongzi5);
        // Ids 141 and 174 sit apart from the run of 62 to 66 used by the first five entries. Id
        // 174 fills the gap left between getLiangyous ids 173 and 175.
        ArcTypeBean nongzi6 = new ArcTypeBean(141, "杀虫剂", R.drawable.gongqiu_type_shachong);
        nongzis.add(nongzi6);
        ArcTypeBean nongzi7 = new ArcTypeBean(174, "除草剂", R.drawable.gongqiu_type_chucao);
        nongzis.add(nongzi7);
        // Id 105 is added last and is lower than the two ids just before it. This list, like the
        // others, is ordered only by the add calls.
        ArcTypeBean nongzi8 = new ArcTypeBean(105, "二手农机", R.drawable.gongqiu_type_ershounongji);
        nongzis.add(nongzi8);
        // Returns a fresh list of 8 entries. The caller owns it, and changes to it do not carry
        // over to later calls.
        return nongzis;
    }

}
