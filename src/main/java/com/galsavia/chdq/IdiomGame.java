package com.galsavia.chdq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class IdiomGame {
    // 成语库
    private static final String[] IDIOMS = {
        "三生有幸", "土崩瓦解", "大公无私", "不偏不倚", "火树银花",
        "自作自受", "坐井观天", "兔死狗烹", "东窗事发", "怒发冲冠",
        "指桑骂槐", "舍本逐末", "望洋兴叹", "开卷有益", "适者生存",
        "橘化为枳", "燕瘦环肥", "了如指掌", "筚路蓝缕", "绕梁三日",
        "口诛笔伐", "大材小用", "仗势欺人", "面目全非", "半路出家",
        "白纸黑字", "言简意赅", "好整以暇", "投鼠忌器", "为虎作伥",
        "甚嚣尘上", "首当其冲", "捉襟见肘", "马首是瞻", "抑扬顿挫",
        "焚膏继晷", "聚蚊成雷", "顾此失彼", "颐指气使", "应接不暇",
        "出口成章", "士别三日", "牛山濯濯", "付之一炬", "危如累卵",
        "自吹自擂", "乘风破浪", "格格不入", "殊途同归", "迷途知返",
        "高枕无忧", "偃旗息鼓", "无出其右", "饮鸩止渴", "貌合神离",
        "摩顶放踵", "擒贼擒王", "蹇人上天", "隐若敌国", "箪食瓢饮",
        "小心翼翼", "分道扬镳", "水性杨花", "有声有色", "夜郎自大",
        "信口雌黄", "胼手胝足", "蛛丝马迹", "摧枯拉朽", "褒善贬恶",
        "临财不苟", "举足轻重", "薪桂米珠", "谢庭兰玉", "鸿毛泰山",
        "鸡口牛後", "铩羽而归", "顾名思义", "纤纤弱质", "凿壁偷光",
        "不拘小节", "不胫而走", "目光如豆", "亦步亦趋", "同舟共济",
        "老妪能解", "囫囵吞枣", "良禽择木", "背水一战", "风行草偃",
        "捕风捉影", "高瞻远瞩", "推心置腹", "异曲同工", "买椟还珠",
        "装模作样", "精益求精", "随波逐流", "墙头马上", "雾里看花",
        "千变万化", "心狠手辣", "心怀不轨", "自食其果", "高抬贵手",
        "阴错阳差", "刻不容缓", "南柯一梦", "栉风沐雨", "锦囊佳句",
        "畏首畏尾", "汗流浃背", "双管齐下", "敝帚自珍", "梅开二度",
        "异军突起", "无疾而终", "硕果仅存", "励兵秣马", "避实击虚",
        "八仙过海", "久病成医", "不共戴天", "四面楚歌", "白手起家",
        "成人之美", "有求必应", "此起彼落", "冷言冷语", "投闲置散",
        "沐猴而冠", "拾人牙慧", "野人献曝", "普天同庆", "痛心疾首",
        "损兵折将", "过犹不及", "图穷匕见", "独木难支", "趋之若鹜",
        "天下无双", "方枘圆凿", "日暮途穷", "先声夺人", "同室操戈",
        "如履薄冰", "坐以待毙", "明知故犯", "东施效颦", "炙手可热",
        "门可罗雀", "前仆後继", "按兵不动", "美中不足", "望尘莫及",
        "呕心沥血", "纲举目张", "擢发难数", "聪明绝顶", "囊空如洗",
        "一席之地", "人各有志", "大器晚成", "内忧外患", "左支右绌",
        "全军覆没", "争先恐後", "狭路相逢", "掩人耳目", "欲擒故纵",
        "眼明手快", "袖手旁观", "寻根究底", "无稽之谈", "义无反顾",
        "与虎谋皮", "洁身自爱", "缓不济急", "独善其身", "隐恶扬善",
        "同甘共苦", "洗心革面", "魂不守舍", "约法三章", "执法如山",
        "泥牛入海", "饥不择食", "有机可乘", "连绵不绝", "瞠目结舌",
        "崭露头角", "身不由己", "露宿风餐", "无孔不入", "铤而走险",
        "如出一辙", "百感交集", "独排众议", "铁面无私", "拖泥带水",
        "歧路亡羊", "岂有此理", "一言难尽", "胆大於身", "赤手空拳",
        "七窍生烟", "咬文嚼字", "头头是道", "投其所好", "显而易见",
        "多此一举", "无的放矢", "文人相轻", "顾影自怜", "形单影只",
        "燕燕于归", "金屋藏娇", "独树一帜", "人仰马翻", "临危受命",
        "一言不合", "上行下效", "千夫所指", "不折不扣", "曲突徙薪",
        "兵荒马乱", "妖言惑众", "言多必失", "披荆斩棘", "枕戈待旦",
        "首屈一指", "神魂颠倒", "鬼话连篇", "望眼欲穿", "众矢之的",
        "无地自容", "盘根错节", "积劳成疾", "离群索居", "惊弓之鸟",
        "天马行空", "行屍走肉", "水涨船高", "求之不得", "玉石俱焚",
        "路不拾遗", "草船借箭", "未雨绸缪", "刀枪不入", "沉鱼落雁",
        "竭泽而渔", "奇装异服", "老当益壮", "守株待兔", "扶老携幼",
        "德高望重", "两小无猜", "知足常乐", "不欢而散", "返老还童",
        "剑及履及", "人心如面", "羽毛未丰", "日积月累", "露尾藏头",
        "没完没了", "形形色色", "手无寸铁", "脍炙人口", "世界末日",
        "屡试不爽", "人琴俱亡", "闭月羞花", "粉身碎骨", "不三不四",
        "水到渠成", "一毛不拔", "十日并出", "瓜田李下", "人老珠黄",
        "纸上谈兵", "面不改色", "画饼充饥", "行云流水", "一刀两断",
        "临渴掘井", "雕虫小技", "势如破竹", "马耳东风", "举手之劳",
        "叠床架屋", "兴风作浪", "小心翼翼", "行不由径", "巢毁卵破",
        "箭在弦上", "脱颖而出", "阴阳怪气", "众望所归", "反掌折枝",
        "疑神疑鬼", "青面獠牙", "瓜熟蒂落", "如雷贯耳", "胆大包天",
        "与日俱增", "投石问路", "与众不同", "两肋插刀", "横眉竖目",
        "一无是处", "杀鸡儆猴", "开门见山", "破釜沉舟", "无言以对",
        "东山再起", "进退维谷", "孤掌难鸣", "含血喷人", "死不瞑目"
    };
    
    private String currentIdiom; // 当前成语
    private List<String> idiomList; // 成语库列表
    private char[] shuffledChars; // 打乱的字符数组
    private char[] selectedChars; // 已选择的字符数组
    private boolean[] charSelected; // 字符是否已被选择
    private int vitality; // 体力值
    private Random random; // 随机数生成器
    private boolean isDoubleReward; // 是否翻倍奖励
    private int gold; // 金币
    
    public IdiomGame() {
        // 初始化成语库列表
        idiomList = new ArrayList<>(Arrays.asList(IDIOMS));
        selectedChars = new char[4];
        charSelected = new boolean[4];
        vitality = 10; // 初始体力为10
        gold = 0; // 初始金币为0
        random = new Random();
        isDoubleReward = false;
        resetGame(); // 初始化时随机选择成语和打乱
    }
    
    /**
     * 重置游戏，随机选择新成语并打乱
     */
    public void resetGame() {
        // 随机选择成语
        currentIdiom = idiomList.get(random.nextInt(idiomList.size()));
        
        // 打乱成语字符
        shuffleChars();
        
        // 重置选择状态
        Arrays.fill(selectedChars, '\u0000');
        Arrays.fill(charSelected, false);
    }
    
    /**
     * 随机打乱成语字符
     */
    private void shuffleChars() {
        shuffledChars = currentIdiom.toCharArray();
        
        // 使用Fisher-Yates洗牌算法打乱字符
        for (int i = shuffledChars.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char temp = shuffledChars[i];
            shuffledChars[i] = shuffledChars[j];
            shuffledChars[j] = temp;
        }
    }
    
    /**
     * 选择字符
     * @param index 选择的字符索引（0-3）
     * @param position 放置的位置（0-3）
     * @return 是否选择成功
     */
    public boolean selectChar(int index, int position) {
        if (index < 0 || index >= 4 || position < 0 || position >= 4) {
            return false;
        }
        
        if (charSelected[index]) {
            return false; // 字符已被选择
        }
        
        charSelected[index] = true;
        selectedChars[position] = shuffledChars[index];
        return true;
    }
    
    /**
     * 取消选择字符
     * @param position 取消选择的位置（0-3）
     * @return 取消选择的字符索引，如果位置无效则返回-1
     */
    public int unselectChar(int position) {
        if (position < 0 || position >= 4) {
            return -1;
        }
        
        char selectedChar = selectedChars[position];
        if (selectedChar == '\u0000') {
            return -1; // 该位置没有选择字符
        }
        
        selectedChars[position] = '\u0000';
        
        // 找到对应的字符索引并取消选择
        for (int i = 0; i < shuffledChars.length; i++) {
            if (shuffledChars[i] == selectedChar && charSelected[i]) {
                charSelected[i] = false;
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * 检查是否已选满4个字符
     * @return 是否已选满
     */
    public boolean isAllSelected() {
        for (char c : selectedChars) {
            if (c == '\u0000') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 检查答案是否正确
     * @return 是否正确
     */
    public boolean checkAnswer() {
        String answer = new String(selectedChars);
        return answer.equals(currentIdiom);
    }
    
    /**
     * 设置翻倍奖励
     * @param doubleReward 是否开启翻倍奖励
     */
    public void setDoubleReward(boolean doubleReward) {
        this.isDoubleReward = doubleReward;
    }
    
    /**
     * 获取是否开启翻倍奖励
     * @return 是否开启翻倍奖励
     */
    public boolean isDoubleReward() {
        return isDoubleReward;
    }
    
    /**
     * 增加闯关奖励
     * @param baseReward 基础奖励
     */
    public void addPassReward(int baseReward) {
        int reward = isDoubleReward ? baseReward * 2 : baseReward;
        vitality += reward;
        
        // 重置翻倍奖励标志
        isDoubleReward = false;
    }
    
    /**
     * 增加体力值
     * @param vitality 增加的体力值
     */
    public void addVitality(int vitality) {
        // 如果是增加体力值（vitality > 0）且开启了翻倍奖励，则翻倍
        if (vitality > 0) {
            int reward = isDoubleReward ? vitality * 2 : vitality;
            this.vitality += reward;
            // 重置翻倍奖励标志
            isDoubleReward = false;
        } else {
            // 减少体力值，直接使用原始值（负数）
            this.vitality += vitality;
        }
    }
    
    /**
     * 获取体力值
     * @return 体力值
     */
    public int getVitality() {
        return vitality;
    }
    
    /**
     * 增加金币
     * @param gold 增加的金币数量
     */
    public void addGold(int gold) {
        this.gold += gold;
    }
    
    /**
     * 获取金币数量
     * @return 金币数量
     */
    public int getGold() {
        return gold;
    }
    
    /**
     * 获取打乱的字符数组
     * @return 打乱的字符数组
     */
    public char[] getShuffledChars() {
        return shuffledChars;
    }
    
    /**
     * 获取已选择的字符数组
     * @return 已选择的字符数组
     */
    public char[] getSelectedChars() {
        return selectedChars;
    }
    
    /**
     * 获取当前成语
     * @return 当前成语
     */
    public String getCurrentIdiom() {
        return currentIdiom;
    }
    
    /**
     * 检查字符是否已被选择
     * @param index 字符索引
     * @return 是否已被选择
     */
    public boolean isCharSelected(int index) {
        if (index < 0 || index >= charSelected.length) {
            return false;
        }
        return charSelected[index];
    }
    
    /**
     * 更新打乱的字符
     * @param index 字符索引
     * @param newChar 新字符
     */
    public void updateShuffledChar(int index, char newChar) {
        if (index >= 0 && index < shuffledChars.length) {
            shuffledChars[index] = newChar;
        }
    }
    
    /**
     * 获取当前成语在成语库中的索引
     * @return 成语索引，如果不存在则返回-1
     */
    public int getCurrentIdiomIndex() {
        if (currentIdiom == null) return -1;
        for (int i = 0; i < IDIOMS.length; i++) {
            if (IDIOMS[i].equals(currentIdiom)) {
                return i;
            }
        }
        return -1;
    }
}
