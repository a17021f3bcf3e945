/*
 * Holds the latest score rows, derived player levels and the time of receipt in static fields, and
 * draws them as a paged roster whenever visible() holds. Match view shows team 0 and team 1 panels
 * side by side; otherwise one lobby panel lists team -1. Each list is sorted and split into pages
 * of 16, and scroll moves between pages. Data counts as stale 10 seconds after the last packet.
 */
package dev.warfare.client;

import dev.warfare.Network;
import dev.warfare.PlayerNameplateData;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Client-side tab scoreboard built from the server's score packets. */
public final class TabScoreboard {
    private static List<Network.ScoreRow> rows=List.of();
    private static Map<UUID,Integer> playerLevels=Map.of();
    private static long received;
    private static int page;
    /**
     * Match view is chosen when any row is a bot or has a team of 0 or higher.
     */
    private static boolean matchView;

    public static void receive(Network.Scoreboard packet){
        boolean nextMatchView=packet.rows().stream().anyMatch(row->row.bot()||row.team()>=0);
        // Switching between lobby and match view sends the page back to the first.
        if(nextMatchView!=matchView)page=0;
        matchView=nextMatchView;rows=packet.rows();playerLevels=PlayerNameplateData.levels(rows);received=System.currentTimeMillis();
        // The page is clamped against the new row count; page index 2 with 20 rows becomes 1.
        page=Math.min(page,pages()-1);
    }
    public static void reset(){rows=List.of();playerLevels=Map.of();received=0;page=0;matchView=false;}
    /**
     * received stays 0 until a packet arrives, so data is never fresh before one; after that it
     * expires at 10 000 ms or when ClientState is stale.
     */
    public static boolean fresh(){return received>0&&System.currentTimeMillis()-received<10_000&&ClientState.fresh();}
    public static int playerLevel(UUID player){return PlayerNameplateData.level(playerLevels,player,fresh());}
    public static boolean visible(){
        Minecraft app=Minecraft.m_91087_();
        return fresh()&&app.f_91074_!=null&&app.f_91080_==null&&!app.f_91066_.f_92062_&&app.f_91066_.f_92099_.m_90857_();
    }
    private static List<Network.ScoreRow> team(int team){
        // Rows sort by kills descending, then deaths ascending, then name and id, so ties have a
        // fixed order.
        return rows.stream().filter(row->row.team()==team)
            .sorted(Comparator.comparingInt(Network.ScoreRow::kills).reversed()
                .thenComparingInt(Network.ScoreRow::deaths).thenComparing(Network.ScoreRow::name).thenComparing(Network.ScoreRow::id))
            .toList();
    }
    private static int pages(){
        // (n+15)/16 is ceiling division: 17 rows give 2 pages and 0 rows give 0, raised to 1.
        // Match view uses the larger team.
        if(matchView)return Math.max(1,Math.max((team(0).size()+15)/16,(team(1).size()+15)/16));
        return Math.max(1,(team(-1).size()+15)/16);
    }
    /**
     * A negative amount moves forward a page and a positive one moves back, clamped to the valid
     * range.
     */
    public static void scroll(double amount){page=Math.max(0,Math.min(pages()-1,page+(amount<0?1:-1)));}

    public static void render(GuiGraphics g){
        if(!visible())return;
        Minecraft app=Minecraft.m_91087_();Network.State state=ClientState.state;
        int sw=app.m_91268_().m_85445_(),sh=app.m_91268_().m_85446_();
        // Panel height follows the larger list capped at 16, so the last page keeps full height
        // even when it has fewer rows.
        int visibleRows=matchView?Math.max(Math.min(16,team(0).size()),Math.min(16,team(1).size())):Math.min(16,team(-1).size());
        // contentH is 148 plus 18 per row, so 16 rows give 436. A 640×360 window fits at
        // min(620/860, 340/436) ≈ 0.72, and the scale never exceeds 1.
        int contentH=148+Math.max(1,visibleRows)*18;float fit=Math.min(1,Math.min((sw-20)/860f,(sh-20)/(float)contentH));
        // The 840-wide block is centred at the scaled size, with a z offset of 200.
        g.m_280509_(0,0,sw,sh,0xA5080D13);g.m_280168_().m_85836_();g.m_280168_().m_252880_((sw-840f*fit)/2f,(sh-contentH*fit)/2f,200);g.m_280168_().m_85841_(fit,fit,1);
        g.m_280509_(-4,-4,844,contentH+4,0x65000000);g.m_280509_(0,0,840,contentH,0xF20C131B);
        g.m_280024_(0,3,840,54,0xFF1B2D3B,0xFF0C131B);g.m_280509_(0,0,840,3,0xFFD7AE66);
        Ui.text(g,matchView?"WARFARE  /  FIELD ROSTER":"WARFARE  /  LOBBY ROSTER",18,18,0xFFD7AE66);
        // The clock shows only in match view with an active state; otherwise the status reads
        // LOBBY.
        String status=matchView&&state.active()?(state.paused()?"PAUSED  ":"LIVE  ")+Ui.time(ClientState.seconds()):"LOBBY";
        right(g,status,822,18,0xFFEEEEDE);
        Ui.text(g,(matchView?"MATCH TOTALS":"LOBBY TOTALS")+"   \u00b7   "+rows.stream().filter(r->!r.bot()).count()+" PLAYERS"+(matchView?"   /   "+rows.stream().filter(Network.ScoreRow::bot).count()+" BOTS":""),18,35,0xFF9DA395);
        // The local summary appears only if the local player's UUID has a row.
        rows.stream().filter(r->app.f_91074_!=null&&r.id().equals(app.f_91074_.m_20148_())).findFirst().ifPresent(r->right(g,"YOU  \u00b7  LV "+r.level()+"  \u00b7  K / D  "+r.kills()+" / "+r.deaths(),822,35,0xFFEEEEDE));
        if(matchView){panel(g,12,58,0,visibleRows,state.russiaScore());panel(g,426,58,1,visibleRows,state.ukraineScore());}else lobbyPanel(g,12,58,visibleRows);
        // The footer sits 106 plus 18 per row down, below the panel's last row.
        int footerY=106+Math.max(1,visibleRows)*18;g.m_280509_(12,footerY+6,828,footerY+7,0xFF31372B);
        Ui.text(g,"K  KILLS   D  DEATHS   A  ASSISTS   C  CAPTURES",18,footerY+17,0xFF9DA395);
        right(g,"PAGE "+(page+1)+" / "+pages()+"  \u00b7  SCROLL WHILE HOLDING TAB",822,footerY+17,0xFFD7AE66);
        g.m_280168_().m_85849_();
    }
    private static void lobbyPanel(GuiGraphics g,int x,int y,int count){
        g.m_280509_(x,y,x+816,y+40+Math.max(1,count)*18,0xFF1B2016);g.m_280024_(x,y+2,x+816,y+26,0xFF203947,0xFF1B2016);
        g.m_280509_(x,y,x+816,y+2,0xFFD7AE66);Ui.text(g,"LOBBY / OBSERVERS",x+8,y+10,0xFFD7AE66);
        Ui.text(g,"OPERATOR",x+8,y+29,0xFF9DA395);String[] labels={"LV","K","D","A","C"};for(int column=0;column<5;column++)right(g,labels[column],x+642+column*27,y+29,0xFF9DA395);
        // Indexes run from page*16 for up to 16 entries, and each row's y uses its position within
        // the page.
        List<Network.ScoreRow> list=team(-1);for(int row=page*16;row<Math.min(list.size(),page*16+16);row++)row(g,x,y+42+(row-page*16)*18,list.get(row),816);
        if(list.isEmpty())Ui.text(g,"NO LOBBY PLAYERS",x+8,y+45,0xFF9DA395);
    }
    private static void panel(GuiGraphics g,int x,int y,int team,int count,int score){
        int accent=team==0?0xFF62BDCE:0xFFE68178;g.m_280509_(x,y,x+402,y+40+Math.max(1,count)*18,0xFF1B2016);g.m_280024_(x,y+2,x+402,y+26,team==0?0xFF203947:0xFF3A2933,0xFF1B2016);
        g.m_280509_(x,y,x+402,y+2,accent);Ui.text(g,Ui.fit(ClientState.teamName(team).toUpperCase(Locale.ROOT),260),x+8,y+10,accent);right(g,score+" PTS",x+394,y+10,accent);
        Ui.text(g,"OPERATOR",x+8,y+29,0xFF9DA395);String[] labels={"LV","K","D","A","C"};for(int column=0;column<5;column++)right(g,labels[column],x+228+column*27,y+29,0xFF9DA395);
        List<Network.ScoreRow> list=team(team);for(int row=page*16;row<Math.min(list.size(),page*16+16);row++)row(g,x,y+42+(row-page*16)*18,list.get(row));
        if(list.isEmpty())Ui.text(g,"AWAITING DEPLOYMENT",x+8,y+45,0xFF9DA395);
    }
    private static void row(GuiGraphics g,int x,int y,Network.ScoreRow row){row(g,x,y,row,402);}
    /**
     * The name is fitted to panelWidth-212. Five stat columns are right-aligned 27 apart from
     * panelWidth-174, and only the level column is highlighted. The local player's row gets a
     * different fill and a 2-pixel bar on its left.
     */
    private static void row(GuiGraphics g,int x,int y,Network.ScoreRow row,int panelWidth){
        Minecraft app=Minecraft.m_91087_();boolean self=app.f_91074_!=null&&row.id().equals(app.f_91074_.m_20148_());
        g.m_280509_(x+3,y-2,x+panelWidth-3,y+14,self?0xFF314238:0xFF17232E);if(self)g.m_280509_(x+3,y-2,x+5,y+14,0xFFD7AE66);
        Ui.text(g,Ui.fit((row.bot()?"AI  ":"    ")+row.name(),panelWidth-212),x+8,y+2,self?0xFFD7AE66:0xFFEEEEDE);
        int[] cells={row.level(),row.kills(),row.deaths(),row.assists(),row.captures()};for(int column=0;column<5;column++)right(g,Integer.toString(cells[column]),x+panelWidth-174+column*27,y+2,column==0?0xFFD7AE66:0xFFEEEEDE);
        // A status of 0 shows LIVE, 1 shows RESP, and any other value shows LOBBY.
        right(g,row.status()==0?"LIVE":row.status()==1?"RESP":"LOBBY",x+panelWidth-8,y+2,row.status()==0?0xFF62BDCE:0xFF9DA395);
    }
    /**
     * Right alignment subtracts the text's rendered width from the given edge.
     */
    private static void right(GuiGraphics g,String text,int rightEdge,int y,int color){Ui.text(g,text,rightEdge-Minecraft.m_91087_().f_91062_.m_92895_(text),y,color);}
    private TabScoreboard(){}
}
