/*
 * Drives a full-screen game menu with deployment, armory and service-record pages, laid out on a
 * fixed 760×440 canvas that is scaled and centred to the window. Widgets are rebuilt whenever a
 * navigation index or a loadout draft changes, and the render pass draws the panels and text
 * around them. Loadout edits go into three local drafts. Saving sends one draft to the server and
 * blocks editing until receive() sees a server notice; after that, untouched drafts take the
 * server copy. Purchases go through a confirmation screen, and mouse input is mapped back into
 * canvas coordinates before it reaches the widgets.
 */
package dev.warfare.client;

import dev.warfare.AttachmentChoices;
import dev.warfare.ChallengeStats;
import dev.warfare.ClassRules;
import dev.warfare.Database;
import dev.warfare.EquipmentCatalog;
import dev.warfare.Gear;
import dev.warfare.Levels;
import dev.warfare.LiveWorldCycle;
import dev.warfare.LoadoutCatalog;
import dev.warfare.LoadoutEditPolicy;
import dev.warfare.Network;
import dev.warfare.ProgressionCatalog;
import dev.warfare.ProgressionRules;
import dev.warfare.Rules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class Menu extends Screen {
	/**
	 * Size of the virtual canvas; every layout coordinate in this class is in this space, and s,
	 * ox and oy map it onto the real window.
	 */
	private static final int W = 760, H = 440;
	/**
	 * Folds the navigation indices into one number that changes when any of them does; being a
	 * hash, two different states can still give the same value.
	 */
	int motionSection(){return Objects.hash(page,slot,cat,attPage,choicePage,weaponCat);}
	/** Local loadout edits, kept apart from the server snapshot until a save is confirmed. */
	private final Database.Loadout[] drafts=new Database.Loadout[3];
	/**
	 * Per-slot flag for a draft that differs from the server copy; receive() never overwrites a
	 * dirty draft.
	 */
	private final boolean[] dirty=new boolean[3];
	/**
	 * pendingSave holds the slot whose save awaits a server notice, or -1, and editing() stays
	 * false while it is set. cat uses ids 0, 1, 4, 5, 6 and 7. attPage 0 is the weapon list and 1
	 * to 5 pick an attachment group.
	 */
	private int weaponCat,page,slot,cat,attPage,choicePage,pendingSave=-1;
	/**
	 * deploying is set when a deploy request is sent; any server notice clears it, and so does
	 * closing the menu once the server reports deployment.
	 */
	private boolean deploying,deployed;
	/**
	 * Uniform scale and centring offsets, recomputed on every widget rebuild.
	 */
	private float s,ox,oy;
	private ItemStack preview=ItemStack.f_41583_;
	private RemotePlayer model;
	/**
	 * Screen to go back to on close while a respawn is pending; only armory() sets it.
	 */
	private Screen returnTo;

	/**
	 * Copies the server's three loadouts and its selected slot; with no state yet, each slot
	 * starts from Loadout(0,2,0).
	 */
	public Menu(){
		super(Component.m_237113_("Warfare Operations"));
		var st=ClientState.state;slot=st==null?0:st.selected();deployed=st!=null&&st.deployed();
		for(int i=0;i<3;i++)drafts[i]=st==null?new Database.Loadout(0,2,0):st.loadouts().get(i);
	}

	/**
	 * Opens straight on the armory page (page 1), with a screen to return to while a respawn is
	 * pending.
	 */
	public static Menu armory(Screen returnTo){var screen=new Menu();screen.page=1;screen.returnTo=returnTo;return screen;}

	/**
	 * While the respawn map is waiting, closing goes back to returnTo instead of leaving, so the
	 * player stays in the respawn flow.
	 */
	@Override public void m_7379_(){if(returnTo!=null&&RespawnMap.waiting())f_96541_.m_91152_(returnTo);else super.m_7379_();}

	/**
	 * Rebuilds the widgets so that lock and unlock states reflect new progression data.
	 */
	public void refreshProgression(){m_232761_();}

	/**
	 * The order of steps matters. A finished deploy closes the menu first. A notice ends deploying
	 * and resolves a pending save, clearing the dirty flag only for a notice starting "Loadout
	 * saved", so a failed save keeps the edit. Only clean drafts then take the server copy, and
	 * widgets are rebuilt only when something shown changed.
	 */
	public void receive(Network.State st){
		if(deploying&&st.deployed()){m_7379_();return;}
		if(!st.notice().isEmpty())deploying=false;
		boolean stateChanged=deployed!=st.deployed();deployed=st.deployed();
		if(!st.notice().isEmpty()&&pendingSave!=-1){if(st.notice().startsWith("Loadout saved"))dirty[pendingSave]=false;pendingSave=-1;}
		boolean loadoutChanged=false;
		for(int i=0;i<3;i++)if(!dirty[i]&&!drafts[i].equals(st.loadouts().get(i))){drafts[i]=st.loadouts().get(i);loadoutChanged=true;}
		if(loadoutChanged||stateChanged||!st.notice().isEmpty())m_232761_();
	}

	/**
	 * Edits need the policy to allow the current deployed, dying and respawn-waiting states, and
	 * no save may be in flight.
	 */
	private boolean editing(){return ClientState.state!=null&&LoadoutEditPolicy.allowed(ClientState.state.deployed(),f_96541_.f_91074_!=null&&f_96541_.f_91074_.m_21224_(),RespawnMap.waiting())&&pendingSave==-1;}

	/**
	 * The three deploy, save and equip titles get the primary style, and a non-empty detail also
	 * becomes a hover tooltip.
	 */
	private void card(int x,int y,int w,int h,String title,String detail,ItemStack icon,boolean selected,boolean enabled,Runnable action){
		Ui.Card button=m_142416_(new Ui.Card(x,y,w,h,title,detail,icon,selected,enabled,action)
			.primary(title.equals("DEPLOY TO MATCH")||title.equals("SAVE & EQUIP LOADOUT")||title.equals("EQUIP LOADOUT")));
		if(!detail.isEmpty())button.m_257544_(Tooltip.m_257550_(Component.m_237113_(detail)));
	}
	/**
	 * Switching tabs keeps slot, cat and the other indices, so returning to the armory shows the
	 * same list.
	 */
	private void tab(int x,String text,int value){card(x,44,120,24,text,"",ItemStack.f_41583_,page==value,true,()->{page=value;m_232761_();});}

	@Override protected void m_7856_(){
		// Fits the canvas without stretching. For a 1520×1000 window, s = min(2, 2.27) = 2, ox = 0
		// and oy = (1000−880)/2 = 60.
		s=Math.min(f_96543_/(float)W,f_96544_/(float)H);ox=(f_96543_-W*s)/2;oy=(f_96544_-H*s)/2;
		// The preview item follows the open category: class shows its melee item, the equipment
		// tabs show their utility and the sidearm tab shows the secondary gun. The primary and
		// patch tabs both fall through to the primary gun.
		preview=cat==6?Gear.melee(ClassRules.melee(drafts[slot].classId())):cat==4||cat==5?Gear.utility(cat==4?drafts[slot].utility():drafts[slot].secondaryUtility()):Gear.gun(cat==1?drafts[slot].secondary():drafts[slot].primary(),drafts[slot],cat!=1);
		tab(238,"DEPLOYMENT",0);tab(366,"ARMORY",1);tab(494,"SERVICE RECORD",2);
		card(622,44,116,24,"SQUADS","",ItemStack.f_41583_,false,true,()->f_96541_.m_91152_(new SquadScreen(this)));
		card(20,402,94,24,"LEAVE MATCH","",ItemStack.f_41583_,false,ClientState.state!=null&&ClientState.state.deployed(),()->Network.action(2));
		card(124,402,94,24,"DISPLAY","",ItemStack.f_41583_,false,true,()->f_96541_.m_91152_(new DisplaySettingsScreen(this)));
		card(644,402,94,24,"CLOSE  [ESC]","",ItemStack.f_41583_,false,true,this::m_7379_);
		if(f_96541_.f_91074_!=null&&f_96541_.f_91074_.m_20310_(2))card(20,366,198,24,"ADMINISTRATION","",ItemStack.f_41583_,false,true,AdminMenu::requestOpen);
		// On the deployment page the layout buttons act on the server's selected loadout; on the
		// armory page they act on the viewed slot. Saving the layout needs a living non-spectator
		// who is deployed or in the lobby dimension, and the viewed slot must be the active one.
		if(page==0||page==1){var applySt=ClientState.state;var applySlot=page==1?slot:applySt==null?0:applySt.selected();card(238,402,195,24,"SAVE INVENTORY LAYOUT","",ItemStack.f_41583_,false,applySt!=null&&(applySt.deployed()||f_96541_.f_91074_!=null&&f_96541_.f_91074_.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY))&&applySt.selected()==applySlot&&f_96541_.f_91074_!=null&&f_96541_.f_91074_.m_6084_()&&!f_96541_.f_91074_.m_5833_(),()->Network.action(10,applySlot,drafts[applySlot]));card(439,402,195,24,"RESET INVENTORY LAYOUT","",ItemStack.f_41583_,false,applySt!=null,()->Network.action(11,applySlot,drafts[applySlot]));}
		if(page==0){
			card(238,366,500,30,"RELOAD LOBBY LOADOUT","Restock selected kit without deploying",ItemStack.f_41583_,false,f_96541_.f_91074_!=null&&f_96541_.f_91074_.m_9236_().m_46472_().equals(LiveWorldCycle.LOBBY),()->Network.action(12));
			// The deploy card has three modes. When already deployed it returns to the field; with
			// a respawn pending it opens the respawn map. Otherwise it sends the request and shows
			// a disabled "DEPLOYING…" card until receive() clears the flag.
			card(238,86,500,58,ClientState.state!=null&&ClientState.state.deployed()?"DEPLOYED — RETURN TO FIELD":deploying?"DEPLOYING…":"DEPLOY TO MATCH","Squad operations / area control",preview,false,!deploying,()->{if(ClientState.state!=null&&ClientState.state.deployed())m_7379_();else if(RespawnMap.waiting())f_96541_.m_91152_(new RespawnMap());else{deploying=true;Network.action(0);m_232761_();}});}
		if(page==1){
			// Slot tabs mark the server's active loadout and add an asterisk to unsaved drafts.
			for(int i=0;i<3;i++){final int target=i;card(238+i*170,82,160,28,"LOADOUT 0"+(i+1)+(ClientState.state!=null&&ClientState.state.selected()==i?" / ACTIVE":"")+(dirty[i]?" *":""),"",ItemStack.f_41583_,slot==i,true,()->{slot=target;m_232761_();});}
			// The labels map to category ids that skip 2 and 3, so elsewhere cat<2 means a weapon
			// category.
			String[]cats={"PRIMARY","SIDEARM","EQUIP 1","EQUIP 2","CLASS","PATCH"};int[]ids={0,1,4,5,6,7};
			// Changing category resets both the attachment subpage and the choice page, so no
			// index from the old list carries over.
			for(int i=0;i<cats.length;i++){final int value=ids[i];card(238+i*84,120,80,24,cats[i],"",ItemStack.f_41583_,cat==value,true,()->{cat=value;attPage=0;choicePage=0;m_232761_();});}
			if(cat<2){String[]atts={"WEAPON","OPTIC","MUZZLE","GRIP","LASER","MAGAZINE"};for(int i=0;i<atts.length;i++){final int value=i;card(238+i*84,149,80,22,atts[i],"",ItemStack.f_41583_,attPage==value,true,()->{attPage=value;choicePage=0;m_232761_();});}}
			// The weapon-type cycler exists only on the primary weapon list; clicking the middle
			// label also steps forward.
			if(cat==0&&attPage==0){card(238,175,48,22,"<","",ItemStack.f_41583_,false,true,()->cycleWeaponCategory(-1));card(290,175,396,22,LoadoutCatalog.PRIMARY_CATEGORIES[weaponCat].toUpperCase(),"",ItemStack.f_41583_,false,true,()->cycleWeaponCategory(1));card(690,175,48,22,">","",ItemStack.f_41583_,false,true,()->cycleWeaponCategory(1));}
			choices();
			// Saving marks the slot as pending, which disables editing until the server answers;
			// the label tells whether the save applies now or at the next respawn.
			card(238,366,245,30,pendingSave!=-1?"SAVING…":RespawnMap.waiting()?"SAVE FOR NEXT RESPAWN":dirty[slot]?"SAVE & EQUIP LOADOUT":"EQUIP LOADOUT","",ItemStack.f_41583_,false,editing(),()->{pendingSave=slot;Network.action(1,slot,drafts[slot]);m_232761_();});
			// Restores the server copy of this slot. It is disabled while a save is pending, so it
			// cannot race the response.
			card(493,366,245,30,"RESET UNSAVED CHANGES","",ItemStack.f_41583_,false,dirty[slot]&&pendingSave==-1,()->{drafts[slot]=ClientState.state.loadouts().get(slot);dirty[slot]=false;m_232761_();});return;
		}
	}

	/**
	 * The order matches the subpage labels after WEAPON, so attPage-1 indexes both arrays.
	 */
	private static final String[][]ATTACHMENTS={LoadoutCatalog.OPTICS,LoadoutCatalog.MUZZLES,LoadoutCatalog.GRIPS,LoadoutCatalog.LASERS,LoadoutCatalog.MAGAZINES};
	private static final String[][]ATTACHMENT_NAMES={LoadoutCatalog.OPTIC_NAMES,LoadoutCatalog.MUZZLE_NAMES,LoadoutCatalog.GRIP_NAMES,LoadoutCatalog.LASER_NAMES,LoadoutCatalog.MAGAZINE_NAMES};
	/**
	 * floorMod wraps both ways: with 5 categories, stepping back from 0 gives 4.
	 */
	private void cycleWeaponCategory(int delta){weaponCat=Math.floorMod(weaponCat+delta,LoadoutCatalog.PRIMARY_CATEGORIES.length);choicePage=0;m_232761_();}
	/**
	 * Counts the options on the open list. The utility count drops one because entry 0 is never
	 * offered, and choices() shifts the indices up by one to match.
	 */
	private int choiceCount(){
		if(cat==4||cat==5)return EquipmentCatalog.UTILITIES.length-1;
		if(cat==6)return ClassRules.NAMES.length;
		if(cat==7)return EquipmentCatalog.PATCH_IDS.length;
		if(attPage==0)return cat==0?LoadoutCatalog.primaryChoices(weaponCat).length:LoadoutCatalog.SECONDARIES.length;
		return attachmentChoices().length;
	}
	/**
	 * The attachment ids that fit the slot's weapon for the open group; the choice pages page over
	 * indices into this list.
	 */
	private int[]attachmentChoices(){var loadout=drafts[slot];return AttachmentChoices.compatible(cat==0?loadout.primary():loadout.secondary(),ATTACHMENTS[attPage-1]);}
	private void choices(){
		// pageCount rounds up, so 13 options gives (13+5)/6 = 3 pages. The page is clamped first,
		// since a category or weapon change can shrink the list.
		var loadout=drafts[slot];int count=choiceCount(),pageCount=(count+5)/6;choicePage=AttachmentChoices.clampPage(choicePage,count,6);int start=choicePage*6;
		int[]values=cat<2&&attPage>0?attachmentChoices():null;
		// Whatever the page, the row index selects the option. Utilities shift it by one,
		// attachments map it through the compatible-choice list, and index%6 gives the slot on
		// screen.
		for(int index=start;index<Math.min(count,start+6);index++){int value=values!=null?values[index]:cat==4||cat==5?index+1:index;int column=index%6;
			// Weapon id 50 is attainable only with class 1. A card is clickable when attainable
			// and either owned or affordable. Clicking an owned weapon equips it; otherwise it
			// asks to buy the gun, passing -1 as the group.
			if(cat<2&&attPage==0){int weapon=(cat==0?LoadoutCatalog.primaryChoices(weaponCat):LoadoutCatalog.SECONDARIES)[index];var data=LoadoutCatalog.WEAPONS[weapon];boolean attainable=weapon!=50||loadout.classId()==1;var progression=ClientState.progression;var requirement=ClientState.progressionRules.weapon(weapon);boolean unlocked=progression.gun(weapon);boolean equipped=(cat==0?loadout.primary():loadout.secondary())==weapon;var playerState=ClientState.state;var card=WeaponCardStyle.state(unlocked,equipped,attainable,playerState==null?0:Levels.forXp(playerState.xp()),playerState==null?0:playerState.money(),requirement.level(),requirement.cost());m_142416_(new WeaponCard(238+column%2*255,cat==0?202+column/2*40:178+column/2*49,245,cat==0?36:44,data.name(),Gear.gun(weapon,loadout,cat==0),card,requirement.level(),requirement.cost(),editing(),attainable&&(unlocked||canBuy(requirement,progression.kills(weapon))),()->{if(unlocked)change(weapon);else purchase(weapon,-1,0,data.name(),requirement);}));
			}else if(cat<2){int group=attPage-1,weapon=cat==0?loadout.primary():loadout.secondary();String sku=ATTACHMENTS[group][value];var progression=ClientState.progression;boolean unlocked=progression.attachment(weapon,group,value);var requirement=ClientState.progressionRules.attachment(weapon,group,value);String detail=sku.isEmpty()?"Factory configuration":unlocked?"Unlocked / "+progression.kills(weapon)+" gun kills":(requirement.level()>1?"LV "+requirement.level()+" / ":"")+progression.kills(weapon)+"/"+requirement.kills()+" gun kills / "+requirement.cost()+" credits";choice(column,ATTACHMENT_NAMES[group][value],detail,Gear.attachment(sku),loadout.attachment(cat==0,group)==value,unlocked||progression.gun(weapon)&&canBuy(requirement,progression.kills(weapon)),()->{if(unlocked)change(value);else purchase(weapon,group,value,ATTACHMENT_NAMES[group][value],requirement);});
			}else if(cat==4||cat==5)choice(column,EquipmentCatalog.UTILITIES[value].name(),"Superb Warfare / "+EquipmentCatalog.UTILITIES[value].count()+" supplied",Gear.utility(value),(cat==4?loadout.utility():loadout.secondaryUtility())==value,true,()->change(value));
			else if(cat==6)choice(column,ClassRules.NAMES[index],ClassRules.DESCRIPTIONS[index],Gear.melee(ClassRules.melee(index)),loadout.classId()==index,true,()->change(value));
			else if(cat==7){var unlocked=ClientState.progression.patch(value);var challenge=ClientState.progressionRules.patch(value);var progress=ClientState.progression.challenges();String detail=value==0?"No patch / always free":unlocked?"Unlocked patch":patchProgress(challenge,progress);choice(column,EquipmentCatalog.PATCH_NAMES[index],detail,Gear.patch(index),loadout.patch()==index,unlocked,()->change(value));}
		}
		// Paging buttons appear only when there are more than six options, and each disables at
		// its end of the list.
		if(pageCount>1){
			card(570,326,80,20,"PREVIOUS","",ItemStack.f_41583_,false,choicePage>0,()->{choicePage--;m_232761_();});
			card(658,326,80,20,"NEXT","",ItemStack.f_41583_,false,choicePage<pageCount-1,()->{choicePage++;m_232761_();});
		}
	}
	/**
	 * Lists progress only for terms the challenge sets, so a challenge with no terms yields an
	 * empty string. Time rounds the player down and the target up: 119 of 150 seconds shows "1/3
	 * min".
	 */
	private static String patchProgress(ProgressionRules.Challenge challenge,ChallengeStats stats){
		var parts=new ArrayList<String>();
		if(challenge.kills()>0)parts.add(stats.kills()+"/"+challenge.kills()+" kills");
		if(challenge.headshots()>0)parts.add(stats.headshots()+"/"+challenge.headshots()+" HS");
		if(challenge.vehicles()>0)parts.add(stats.vehicles()+"/"+challenge.vehicles()+" vehicles");
		if(challenge.seconds()>0)parts.add(stats.seconds()/60+"/"+(challenge.seconds()+59)/60+" min");
		return String.join(" / ",parts);
	}
	/**
	 * All three terms must be met; with no server state nothing can be bought.
	 */
	private boolean canBuy(ProgressionCatalog.Requirement requirement,int kills){var st=ClientState.state;return st!=null&&Levels.forXp(st.xp())>=requirement.level()&&st.money()>=requirement.cost()&&kills>=requirement.kills();}
	/**
	 * The confirm callback first reopens this screen, keeping the drafts, and sends the purchase
	 * only on yes. Kill terms are shown only for attachments, where the group is 0 or more.
	 */
	private void purchase(int gun,int attachment,int value,String name,ProgressionCatalog.Requirement requirement){f_96541_.m_91152_(new ConfirmScreen(yes->{f_96541_.m_91152_(this);if(yes)Network.purchase(gun,attachment,value);},Component.m_237113_("Unlock "+name+"?"),Component.m_237113_(requirement.cost()+" credits / level "+requirement.level()+(attachment>=0?" / "+requirement.kills()+" kills with "+LoadoutCatalog.WEAPONS[gun].name():"")+". Select again after purchase to equip.")));}
	/**
	 * Uses the same grid as the weapon cards; any choice is disabled while editing is not allowed.
	 */
	private void choice(int column,String title,String detail,ItemStack icon,boolean selected,boolean enabled,Runnable action){card(238+column%2*255,cat==0&&attPage==0?202+column/2*40:178+column/2*49,245,cat==0&&attPage==0?36:44,title,detail,icon,selected,editing()&&enabled,action);}
	/**
	 * Class picks replace the class. Equipment and patch picks go through Database.extras, keeping
	 * the other fields. Otherwise the pick sets the weapon or the attachment of group attPage-1.
	 * The result is sanitized against owned progression before the slot is marked dirty.
	 */
	private void change(int value){var loadout=drafts[slot];drafts[slot]=cat==6?loadout.withClass(value):cat>=4?Database.extras(loadout,cat==4?value:loadout.utility(),cat==5?value:loadout.secondaryUtility(),cat==6?value:loadout.melee(),cat==7?value:loadout.patch()):attPage==0?loadout.withWeapon(cat==0,value):loadout.withAttachment(cat==0,attPage-1,value);drafts[slot]=ProgressionCatalog.sanitize(drafts[slot],ClientState.progression);dirty[slot]=true;m_232761_();}

	/**
	 * Drops the first five characters and rewrites the caliber tokens, so a remainder of "556x45"
	 * becomes "5.56×45".
	 */
	private static String caliber(String item){return item.substring(5).replace("762x39","7.62×39").replace("556x45","5.56×45").replace("308",".308").replace("45acp",".45 ACP");}

	/**
	 * The backdrop fills the real window. Everything after it is drawn in canvas space through a
	 * pushed translate-and-scale, and mouse positions are converted the same way for hover checks.
	 */
	@Override public void m_88315_(GuiGraphics g,int rawMouseX,int rawMouseY,float partialTick){
		Ui.backdrop(g,f_96543_,f_96544_);
		g.m_280168_().m_85836_();g.m_280168_().m_252880_(ox,oy,0);g.m_280168_().m_85841_(s,s,1);
		g.m_280509_(20,34,738,35,0xFF31372B);
		Ui.heading(g,"WARFARE",20,10);Ui.text(g,"MINECRAFT COMBAT / OPERATIONS",132,16,0xFF9DA395);
		var st=ClientState.state;if(st!=null)Ui.text(g,Ui.fit(ClientState.teamName(st.team()).toUpperCase()+" / LVL "+Levels.forXp(st.xp())+" / "+st.money()+" CREDITS",308),430,16,0xFFD7AE66);
		preview(g,(int)((rawMouseX-ox)/s),(int)((rawMouseY-oy)/s));
		if(page==0)deployment(g);
		if(page==1){detail(g);}
		if(page==2)stats(g);
		super.m_88315_(g,(int)((rawMouseX-ox)/s),(int)((rawMouseY-oy)/s),partialTick);
		// The notice strip covers the bottom of the choice area until the time in
		// ClientState.noticeUntil passes.
		if(ClientState.noticeUntil>System.currentTimeMillis()){g.m_280509_(238,348,738,364,0xFF111410);Ui.text(g,Ui.fit(ClientState.notice,496),238,352,0xFFD7AE66);}
		// Pops the canvas transform pushed above; without it, the scale would leak into later
		// rendering.
		g.m_280168_().m_85849_();
	}

	private void preview(GuiGraphics g,int mx,int my){
		Ui.panel(g,20,44,198,348);Ui.text(g,"OPERATOR / LIVE PREVIEW",32,57,0xFF9DA395);
		for(int y=80;y<337;y+=22)g.m_280509_(30,y,206,y+1,0xFF293121);g.m_280509_(42,333,196,335,0xFF31372B);g.m_280509_(117,90,118,336,0xFF31372B);
		// Scissor works in unscaled screen coordinates, untouched by the pose, so the canvas
		// rectangle is converted by hand with ox, oy and s.
		g.m_280588_((int)(ox+21*s),(int)(oy+75*s),(int)(ox+217*s),(int)(oy+339*s));
		if(f_96541_.f_91074_!=null){
			AbstractClientPlayer player=f_96541_.f_91074_;
			// Spectators render invisible, so a visible stand-in carries the preview gear.
			if(player.m_5833_()){if(model==null||model.m_9236_()!=f_96541_.f_91073_)model=new RemotePlayer(f_96541_.f_91073_,player.m_36316_()){@Override public boolean m_5833_(){return false;}};player=model;}
			var armor=new EnumMap<EquipmentSlot,ItemStack>(EquipmentSlot.class);
			// Gear is swapped only for this draw: the main hand gets the preview item, head and
			// chest keep theirs, and the other slots are emptied.
			for(var slot:EquipmentSlot.values()){armor.put(slot,player.m_6844_(slot));player.m_8061_(slot,switch(slot){case MAINHAND->preview;case HEAD,CHEST->armor.get(slot);default->ItemStack.f_41583_;});}
			// The model follows the cursor within ±40 and ±20. The finally block restores the
			// saved gear even if drawing throws, so the real player never keeps preview items.
			try{InventoryScreen.m_274545_(g,120,328,88,Mth.m_14045_(120-mx,-40,40),Mth.m_14045_(220-my,-20,20),player);}
			finally{for(var slot:EquipmentSlot.values())player.m_8061_(slot,armor.get(slot));}
		}
		g.m_280618_();
		// The equipment and class tabs name the preview item; the other tabs name the sidearm or
		// the primary gun.
		Ui.text(g,cat>=4&&cat<=6?Ui.fit(preview.m_41619_()?"No item selected":preview.m_41786_().getString(),174):LoadoutCatalog.WEAPONS[cat==1?drafts[slot].secondary():drafts[slot].primary()].name(),32,347,0xFFEEEEDE);
		Ui.text(g,ClassRules.NAMES[drafts[slot].classId()].toUpperCase()+" / LOADOUT 0"+(slot+1),32,366,0xFFD7AE66);
	}

	private void deployment(GuiGraphics g){
		var st=ClientState.state;if(st==null)return;
		Ui.text(g,st.active()?"LIVE OPERATION  "+Ui.time(ClientState.seconds()):"STANDING BY / WAITING FOR BATTLEFIELD",238,156,0xFFD7AE66);Ui.text(g,"OBJECTIVES",238,180,0xFF9DA395);Ui.text(g,Ui.fit(st.teamShortName(0),110)+" "+st.russiaScore()+" : "+st.ukraineScore()+" "+Ui.fit(st.teamShortName(1),110),488,180,0xFFEEEEDE);
		// Shows at most four objectives, 36 units apart. The bar fills with the absolute capture
		// progress over Rules.CAPTURE_SECONDS, so either sign of progress fills it the same way.
		int y=199;for(var zone:st.objectives().stream().limit(4).toList()){Ui.panel(g,238,y,500,31);Ui.text(g,Ui.fit(zone.name(),160),248,y+7,0xFFEEEEDE);Ui.text(g,Ui.fit(zone.contested()?"CONTESTED":zone.owner()<0?"NEUTRAL":ClientState.teamName(zone.owner()).toUpperCase(),250),420,y+7,Hud.color(zone,st.team()));if(f_96541_.f_91074_!=null)Ui.text(g,(int)f_96541_.f_91074_.m_20182_().m_82554_(new Vec3(zone.x(),zone.y(),zone.z()))+"m",685,y+7,0xFF9DA395);Ui.bar(g,248,y+23,478,Math.abs(zone.progress())/(float)Rules.CAPTURE_SECONDS,Hud.color(zone,st.team()));y+=36;}
		if(st.objectives().isEmpty())Ui.text(g,"Waiting for an operator to configure the arena.",248,213,0xFF9DA395);
	}

	private void detail(GuiGraphics g){
		// Uses the same rounding-up page count as choices().
		Ui.text(g,"PAGE "+(choicePage+1)+" / "+((choiceCount()+5)/6)+"  ·  "+choiceCount()+" OPTIONS",238,331,0xFF9DA395);
		// On the class tab the line shows the class's issued medical kit; otherwise it shows the
		// primary and sidearm pair.
		var loadout=drafts[slot];int kit=ClassRules.medicalKit(loadout.classId());Ui.text(g,cat==6?"ISSUED MEDICAL: "+LoadoutCatalog.BANDAGES[kit]+" bandages / "+LoadoutCatalog.PLASTERS[kit]+" plaster / "+LoadoutCatalog.MORPHINE[kit]+" morphine":LoadoutCatalog.WEAPONS[loadout.primary()].name()+" + "+LoadoutCatalog.WEAPONS[loadout.secondary()].name(),238,349,0xFF9DA395);
		Ui.text(g,RespawnMap.waiting()?"Saved changes apply on your next respawn.":ClientState.state!=null&&ClientState.state.deployed()?"LOADOUT LOCKED WHILE DEPLOYED":"Selections preview immediately; save to deploy them.",238,414,0xFF9DA395);
	}

	private void stats(GuiGraphics g){
		var st=ClientState.state;if(st==null)return;
		// K/D divides by at least one, so 7 kills and 0 deaths shows 7.00.
		var labels=new String[]{"LEVEL","CREDITS","K / D","KILLS","ASSISTS","CAPTURES"};var values=new String[]{String.valueOf(Levels.forXp(st.xp())),String.valueOf(st.money()),String.format(Locale.ROOT,"%.2f",st.kills()/(double)Math.max(1,st.deaths())),String.valueOf(st.kills()),String.valueOf(st.assists()),String.valueOf(st.captures())};
		// Six tiles in a 3×2 grid; each value is drawn at double size inside its own pushed pose.
		for(int i=0;i<labels.length;i++){int x=238+i%3*170,y=94+i/3*91;Ui.panel(g,x,y,160,78);Ui.text(g,labels[i],x+12,y+12,0xFF9DA395);g.m_280168_().m_85836_();g.m_280168_().m_252880_(x+12,y+35,0);g.m_280168_().m_85841_(2,2,1);Ui.text(g,values[i],0,0,0xFFEEEEDE);g.m_280168_().m_85849_();}
		// At level 99 the bar line shows total XP instead of a next-level target.
		Ui.panel(g,238,289,500,44);Ui.text(g,Levels.forXp(st.xp())==99?"MAX LEVEL 99    "+st.xp()+" TOTAL XP":"PROGRESS TO LEVEL "+(Levels.forXp(st.xp())+1)+"    "+Levels.earned(st.xp())+" / "+Levels.needed(st.xp())+" XP",250,300,0xFF9DA395);Ui.bar(g,250,320,476,Levels.progress(st.xp()),0xFFD7AE66);
	}

	/**
	 * Click, release and drag are mapped into canvas space so that widget hit tests match the
	 * scaled layout; drag deltas are divided by s as well.
	 */
	@Override public boolean m_6375_(double x,double y,int button){return super.m_6375_((x-ox)/s,(y-oy)/s,button);}
	/**
	 * Scrolling over the choice area on the armory page turns pages, and scrolling down advances.
	 * The bound (count−1)/6 is the last page and stays 0 for an empty list.
	 */
	@Override public boolean m_6050_(double mouseX,double mouseY,double amount){if(page==1&&(mouseX-ox)/s>=238&&(mouseY-oy)/s>=178&&(mouseY-oy)/s<346){choicePage=Math.max(0,Math.min((choiceCount()-1)/6,choicePage+(amount<0?1:-1)));m_232761_();return true;}return super.m_6050_(mouseX,mouseY,amount);}
	@Override public boolean m_6348_(double x,double y,int button){return super.m_6348_((x-ox)/s,(y-oy)/s,button);}
	@Override public boolean m_7979_(double x,double y,int button,double dx,double dy){return super.m_7979_((x-ox)/s,(y-oy)/s,button,dx/s,dy/s);}
	/**
	 * The menu does not pause the game.
	 */
	@Override public boolean m_7043_(){return false;}
}
