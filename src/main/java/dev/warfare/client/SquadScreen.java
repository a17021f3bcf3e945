/*
 * Squad management screen driven by the most recent SquadSnapshot, which is held in a static
 * field. m_7856_ lays out three text boxes and eight cards in a fixed 660×388 design space. Each
 * card is enabled from the snapshot and sends a squadAction code or acts locally. receive swaps
 * the snapshot and, when it differs and this screen is open, rebuild recreates the widgets while
 * keeping the typed text. Rendering scales that space to fit the window, and every mouse handler
 * maps window coordinates back into it.
 */
package dev.warfare.client;

import dev.warfare.Network;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class SquadScreen extends Screen {
    /**
     * An empty snapshot means no squad: every check treats an empty id as not in a squad.
     */
    private static Network.SquadSnapshot state=new Network.SquadSnapshot("","","","",List.of(),"","");
    private final Screen parent; private EditBox name,code,target; private int x,y;private float ui,ox,oy;
    public SquadScreen(Screen parent){super(Component.m_237113_("Squad Management"));this.parent=parent;}
    public static void reset(){state=new Network.SquadSnapshot("","","","",List.of(),"","");}
    /**
     * The snapshot is always replaced, but widgets are rebuilt only when it is unequal to the
     * previous one.
     */
    public static void receive(Network.SquadSnapshot incoming){boolean changed=!state.equals(incoming);state=incoming;if(changed&&Minecraft.m_91087_().f_91080_ instanceof SquadScreen screen)screen.rebuild();}
    /**
     * Text is captured before m_169413_ and m_7856_ replace the boxes, then written into the new
     * boxes so a snapshot update does not wipe user input.
     */
    private void rebuild(){String n=name==null?"":name.m_94155_(),k=code==null?"":code.m_94155_(),t=target==null?"":target.m_94155_();m_169413_();m_7856_();name.m_94144_(n);code.m_94144_(k);target.m_94144_(t);}
    @Override protected void m_7856_(){
        // The scale is capped at 1, so the layout only shrinks. A 480×300 window gives min(0.727,
        // 0.773)=0.727, ox=0 and oy≈8.9.
        ui=Math.min(1,Math.min(f_96543_/660f,f_96544_/388f));ox=(f_96543_-660f*ui)/2f;oy=(f_96544_-388f*ui)/2f;x=16;y=16;
        name=new EditBox(f_96547_,x+16,y+54,290,24,Component.m_237113_("Squad name"));name.m_94199_(32);name.m_257771_(Component.m_237113_("New squad name"));m_142416_(name);
        code=new EditBox(f_96547_,x+16,y+112,290,24,Component.m_237113_("Private squad code"));code.m_94199_(24);code.m_257771_(Component.m_237113_("Private code from leader"));m_142416_(code);
        target=new EditBox(f_96547_,x+16,y+170,290,24,Component.m_237113_("Invite player"));target.m_94199_(32);target.m_257771_(Component.m_237113_("Online player name"));m_142416_(target);
        Ui.edit(name);Ui.edit(code);Ui.edit(target);
        // Leadership is a string comparison of the snapshot's leader against the local player's
        // UUID.
        boolean leader=f_96541_.f_91074_!=null&&state.leader().equals(f_96541_.f_91074_.m_20148_().toString());
        // The action codes pair with the labels: 0 create, 1 join by code, 3 invite, 2 accept, 4
        // leave, 5 close.
        button(322,54,"CREATE",state.id().isEmpty(),()->{Network.squadAction(0,name.m_94155_());});
        button(322,112,"JOIN WITH CODE",state.id().isEmpty(),()->{Network.squadAction(1,code.m_94155_());});
        button(322,170,"INVITE PLAYER",leader,()->{Network.squadAction(3,target.m_94155_());});
        button(16,232,"ACCEPT INVITE",!state.invitation().isEmpty()&&state.id().isEmpty(),()->Network.squadAction(2,""));
        // Copying only needs local data, so it calls f_91068_ with the snapshot code and sends
        // nothing.
        button(322,232,"COPY PRIVATE CODE",leader&&!state.code().isEmpty(),()->f_96541_.f_91068_.m_90911_(state.code()));
        button(16,290,leader?"LEAVE / CLOSE SQUAD":"LEAVE SQUAD",!state.id().isEmpty(),()->Network.squadAction(4,""));
        button(322,290,"CLOSE SQUAD",leader,()->Network.squadAction(5,""));
        button(16,324,"BACK",true,()->f_96541_.m_91152_(parent));
    }
    /**
     * Cards are 290×24 and are placed relative to x and y in design-space units.
     */
    private void button(int dx,int dy,String label,boolean active,Runnable action){m_142416_(new Ui.Card(x+dx,y+dy,290,24,label,"",ItemStack.f_41583_,false,active,action));}
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float partial){
        Ui.backdrop(g,f_96543_,f_96544_);
        // After the push, translate and scale, the mouse is converted into design space; for
        // example mx=100 with ox=0 and ui=0.5 becomes ux=200.
        g.m_280168_().m_85836_();g.m_280168_().m_252880_(ox,oy,0);g.m_280168_().m_85841_(ui,ui,1);int ux=(int)((mx-ox)/ui),uy=(int)((my-oy)/ui);
        Ui.panel(g,x,y,628,356);Ui.heading(g,"WARFARE",x+16,y+10);Ui.text(g,"SQUAD MANAGEMENT",x+135,y+16,0xFFD7AE66);
        Ui.text(g,Ui.fit(state.id().isEmpty()?"No squad. Create one or join privately.":state.name()+" / "+state.members().size()+" OF 4",596),x+16,y+34,0xFFEEEEDE);
        // Members are joined with " / " and tagged offline where needed; an empty list gives an
        // empty line.
        Ui.text(g,Ui.fit(state.members().stream().map(m->m.name()+(m.online()?"":" (offline)")).reduce((a,b)->a+" / "+b).orElse(""),596),x+16,y+210,0xFF9DA395);
        Ui.text(g,Ui.fit(state.invitation().isEmpty()?"Invites last five minutes. Leader leaving closes squad voice.":"INVITATION: "+state.invitation(),596),x+16,y+268,0xFF9DA395);
        // The base render receives the converted coordinates so hover matches the scaled widgets,
        // and the pose is popped afterwards.
        super.m_88315_(g,ux,uy,partial);g.m_280168_().m_85849_();
    }
    @Override public boolean m_6375_(double mx,double my,int button){return super.m_6375_((mx-ox)/ui,(my-oy)/ui,button);}
    @Override public boolean m_6348_(double mx,double my,int button){return super.m_6348_((mx-ox)/ui,(my-oy)/ui,button);}
    /**
     * Drag deltas are divided by ui as well, keeping movement in design-space units.
     */
    @Override public boolean m_7979_(double mx,double my,int button,double dx,double dy){return super.m_7979_((mx-ox)/ui,(my-oy)/ui,button,dx/ui,dy/ui);}
    @Override public boolean m_7043_(){return false;}
}
