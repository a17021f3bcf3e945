/*
 * Static drawing helpers shared by menu screens. background layers a vertical gradient, whose
 * alpha comes from backgroundAlpha, under a blended pattern texture and then darkens the top and
 * bottom bands. surface draws a filled box with inner edge lines and a GlobalTheme border, focus
 * draws corner brackets, and panel builds on surface with an accent and a top strip.
 */
package dev.warfare.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Shared full-screen menu presentation for Warfare screens. */
public final class ScreenPresentation {
    private static final ResourceLocation PATTERN=new ResourceLocation("warfare","textures/gui/screen_pattern.png");
    public static final int FIELD=0xFF12170F;

    /** Translucent background for match overlays, opaque otherwise. */
    public static int backgroundAlpha(boolean matchOverlay){return matchOverlay?217:255;}

    public static void background(GuiGraphics g,int sw,int sh,boolean matchOverlay){
        // The alpha is shifted into the top byte of both gradient colours, so an overlay uses 217
        // (0xD9) and anything else is fully opaque.
        if(sw<=0||sh<=0)return;int alpha=backgroundAlpha(matchOverlay);
        g.m_280024_(0,0,sw,sh,(alpha<<24)|0x181e15,(alpha<<24)|0x0c100d);
        // Blending is on only while the pattern is drawn, so the texture's own alpha mixes over
        // the gradient.
        RenderSystem.enableBlend();
        g.m_280411_(PATTERN,0,0,sw,sh,0.0F,0.0F,1024,576,1024,576);
        RenderSystem.disableBlend();
        // The top shade covers a third of the height but never less than 1 pixel; for example sh=2
        // gives 1.
        g.m_280024_(0,0,sw,Math.max(1,sh/3),0x25000000,0);
        // The bottom shade starts at sh - sh/4, so sh=400 shades from 300 to 400.
        g.m_280024_(0,Math.max(0,sh-sh/4),sw,sh,0,0x48000000);
    }

    public static void surface(GuiGraphics g,int x,int y,int w,int h,int fill,int border){
        if(w<=0||h<=0)return;
        g.m_280509_(x,y,x+w,y+h,fill);
        // The two 1-pixel edge lines are drawn only when both sides exceed 5; smaller boxes get
        // just the fill and border.
        if(h>5&&w>5){
            g.m_280509_(x+1,y+1,x+w-1,y+2,0x147A886B);
            g.m_280509_(x+1,y+h-2,x+w-1,y+h-1,0x33000000);
        }
        GlobalTheme.border(g,x,y,w,h,border);
    }

    public static void focus(GuiGraphics g,int x,int y,int w,int h,int color){
        // Boxes under 10 in either side get no brackets. The arm is (w-4)/2 capped at 6, so w=10
        // gives 3. Each bracket is an L with a horizontal arm and a 4-pixel vertical leg, drawn at
        // the top-left and bottom-right corners.
        if(w<10||h<10)return;int arm=Math.min(6,(w-4)/2);
        g.m_280509_(x+3,y+3,x+3+arm,y+4,color);g.m_280509_(x+3,y+3,x+4,y+7,color);
        g.m_280509_(x+w-3-arm,y+h-4,x+w-3,y+h-3,color);g.m_280509_(x+w-4,y+h-7,x+w-3,y+h-3,color);
    }

    /** Section container: surface with an accent and a short highlight strip at the top left. */
    public static void panel(GuiGraphics g,int x,int y,int w,int h){
        surface(g,x,y,w,h,Ui.PANEL,Ui.EDGE);
        UiMotion.accent(g,x,y,w,h,Ui.ACCENT);
        if(w>=20&&h>=20)g.m_280509_(x+1,y+1,x+Math.min(w-1,26),y+2,0x99D7AE66);
    }
    private ScreenPresentation(){}
}
