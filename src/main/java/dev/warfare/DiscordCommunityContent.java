/*
 * Publishes fixed guide panels for the community's Discord server, one per named channel, through
 * DiscordLayout. publish calls post in a set order. post wraps each title and body with
 * DiscordLayout.message and hands the result to layout.panel for that channel. Channel links, the
 * server address, the role list and the download link come from the layout when publishing runs,
 * while every number and rule in the text is a literal. An exception from the layout stops
 * publishing, so channels after the failing one are not posted.
 */
package dev.warfare;

final class DiscordCommunityContent
{
    /**
     * Posts 18 panels in sequence, with the verification panel first. Running it again repeats
     * every call; whether that edits or adds messages is up to layout.panel.
     */
    static void publish(DiscordLayout layout) throws Exception
    {
        // The commands, the five-minute code expiry and the role and voice behavior described here
        // are literal text. Any change to how linking works needs this text edited by hand. As a
        // text block, its common leading indentation is stripped.
        post(layout, "minecraft-verification", "VERIFY YOUR MINECRAFT ACCOUNT",
                """
                **Connect your Minecraft account privately.**

                **1 · Generate your code in Minecraft**
                Join the Warfare server, then run `/warfare discord link`. Your code expires after five minutes.

                **2 · Verify here**
                Use `/warfare-link code:<private code>` in this channel. Only you can see the command response. Ordinary messages and threads are disabled; never post your code in another channel.

                **3 · Check your account**
                Run `/warfare discord status` in Minecraft. Linked online accounts receive the matching Lobby or current-map team role and automatic squad voice routing. Linking grants no staff or Minecraft operator permissions.

                **Unlink**
                Use `/warfare discord unlink` in Minecraft or `/warfare-unlink` in another Discord channel.

                This channel accepts Warfare account verification only. Other Warfare slash commands are refused privately. Discord administrators bypass channel permissions; other applications’ commands are governed by the server’s integration settings.""");
        // Built by concatenation rather than a text block because it embeds layout.channel links
        // and layout.address. Each layout.channel argument is a literal channel name, so renaming
        // a channel means editing these strings too.
        post(layout, "welcome", "YOUR FIRST DEPLOYMENT",
                "**Welcome to Warfare — a squad-focused Minecraft battlefield.**\n\n**1 · Prepare**\nRead " + layout.channel("rules") + " and follow " + layout.channel("downloads") + ".\n\n**2 · Join**\nConnect to " + layout.address() + ". Prepare and save your loadout in Armory, then use Deploy or `/warfare play`. The server assigns teams.\n\n**3 · Find your squad**\nIntroduce yourself in " + layout.channel("general") + ", post your team and availability in " + layout.channel("squad-finder") + ", then join a squad voice room.\n\n**4 · Learn the battlefield**\nStart with " + layout.channel("class-guide") + " and " + layout.channel("battlefield-guide") + ". Check " + layout.channel("server-status") + " before deployment.\n\nNeed help? Ask in " + layout.channel("help-and-questions") + ". Optional voice and role linking: run `/warfare discord link` in Minecraft, then `/warfare-link code:<private code>` in " + layout.channel("minecraft-verification") + " within five minutes. Keep the code secret. Use `/warfare discord status` to check, or `/warfare discord unlink` / Discord `/warfare-unlink` to unlink.");
        // Signal ranges, battery times, shell and rocket counts, tag duration, speed penalty and
        // cooldowns are literals here. None are read from loadout data, so they must be updated by
        // hand when those values change.
        post(layout, "class-guide", "CHOOSE YOUR CLASS",
                """
                **Each saved loadout has its own class.** Build complementary squads rather than four identical kits.

                **INFANTRY · Close support**
                Attack drone, 192-block signal range, two-minute battery and baton. Short drone endurance rewards deliberate strikes.

                **SCOUT · Eyes for the squad**
                Thermal drone, 512-block signal range, five-minute battery and knife. Tags last ten seconds and can earn assists when tagged enemies die. Scout carries fewer reserve rounds. Share clear callouts instead of chasing every contact.

                **SUPPORT · Keep the push moving**
                Two ammunition piles, eight mortar shells and a repair crowbar. Crowbar strikes repair compatible vehicles and mortars. Piles have health, can be destroyed, and expire after two uses. Equipment refills from piles have a five-minute cooldown; Support pile items regenerate after ten minutes.

                **HEAVY · Breach and pressure**
                RPG with three rockets, block-breaking hammer and ten percent slower movement. Keep cover and let faster teammates scout your route.

                Drones are placed before use. Save your inventory organization per loadout to keep familiar slots when changing equipment.""");
        // The \s escape at the end of the text block keeps the space before the appended
        // server-status link. Text blocks strip trailing spaces, so without it the link would run
        // into the word before it. The sixty-second vote length is also literal.
        post(layout, "battlefield-guide", "PLAY THE OBJECTIVE",
                """
                **Capture · Reinforce · Move together**

                **Objectives**
                Prioritize nearby clear uncaptured zones. Stay within their capture area and watch approaches. Once secure, help the next objective instead of camping an owned zone without a threat.

                **Small squads**
                Bring eyes, supplies and firepower. Call an objective, approach, enemy direction and whether you need help. Bot squads also capture and defend objectives; give them space near insertion points.

                **Redeployment**
                Use the respawn map to select an available headquarters, friendly objective or eligible friendly. Combat cooldown and availability can prevent an insertion.

                **Automatic matches**
                The server can start ready maps even with no human players online; bots keep the battlefield active.

                **Between matches**
                Players return to the lobby while the battlefield loads its saved template. If map voting is enabled, voting lasts sixty seconds: use the voting screen or `/warfare vote <map_id>`. Tied leading maps are chosen randomly. Match length and bot counts depend on administrator settings.

                **Helpful callout**
                `Team / objective / enemy direction / estimated count / help needed`

                Read live match state in\s""" + layout.channel("server-status") + ". Report blocked routes or unsafe spawn locations in " + layout.channel("bug-reports") + ".");
        // Starts with whatever layout.roleDirectory returns, then appends access rules. The
        // closing text speaks of exactly three status roles, Lobby plus two team roles, so adding
        // teams means revising that wording.
        post(layout, "roles-and-alerts", "YOUR COMMUNITY ROLES",
                layout.roleDirectory()
                        + "\n**Access and alerts**\nAsk an existing staff member if you need a role or want announcement/playtest alerts. This bot does not auto-assign staff or alert roles. Discord roles do not grant Minecraft operator access or select your in-game team.\n\nStaff coordination is restricted to existing staff roles. Playtest planning also admits the existing Playtester role. Existing role assignments, colors and server permissions are preserved.\n\n**Optional game status roles**\nLink with `/warfare discord link` in Minecraft and `/warfare-link code:<private code>` in " + layout.channel("minecraft-verification") + ". Lobby means your linked account is online outside an active deployment; team roles follow your current active map and team. Offline or unlinked accounts have none of these three roles. They grant no administrative permissions.");
        // Pieces are joined with explicit line breaks so the numbered steps 1 to 4 each start a
        // line. The link comes from download. The text states that the link serves the build the
        // server is running, a claim kept true only outside this code.
        post(layout, "downloads", "INSTALL AND UPDATE",
                "**Minecraft Java 1.20.1 · Forge**\n\n"
                        + "**1** Use the server’s matching Forge setup and required dependency mods. Warfare alone is not a complete modpack.\n"
                        + "**2** Download the running server’s Warfare JAR: " + download(layout) + ".\n"
                        + "**3** Close Minecraft, remove older Warfare JARs from your instance’s `mods` folder, and place the new JAR there. Keep dependency mods.\n"
                        + "**4** Restart Minecraft and connect to " + layout.address() + ".\n\n"
                        + "**If you cannot join**\nCheck client/server Warfare versions first, then Forge and dependency versions. Share the exact error and sanitized relevant log lines in " + layout.channel("help-and-questions") + ". Never share bot tokens, admin tokens or passwords.\n\n"
                        + "The download endpoint serves the version currently loaded by Minecraft; an uploaded update becomes the download after server restart.");
        // The rules are numbered by hand from 01 to 05, so inserting one means renumbering those
        // below it. The third rule links four channels through layout.channel.
        post(layout, "rules", "COMMUNITY RULES",
                "**01 · Respect people**\nNo harassment, hate speech, threats, spam or personal-information sharing. Keep rivalry about the match.\n\n"
                        + "**02 · Play fairly**\nNo cheats, intentional exploit abuse or disruptive griefing. Report exploits privately to staff instead of publishing instructions.\n\n"
                        + "**03 · Keep channels useful**\nQuestions in " + layout.channel("help-and-questions") + ", reproducible problems in " + layout.channel("bug-reports") + ", ideas in " + layout.channel("suggestions") + ", builds in " + layout.channel("map-workshop") + ".\n\n"
                        + "**04 · Respect voice and squadmates**\nKeep tactical voice clear; ask before recording or streaming other members. No microphone spam.\n\n"
                        + "**05 · Listen to staff**\nFollow operator and moderator instructions. Contact staff privately for sensitive reports. Public bug reports are not private tickets.\n\n"
                        + "Never post credentials, private addresses or unredacted logs containing secrets.");
        // Addresses staff first and then players. It links downloads, server-status and events, so
        // those names must stay valid arguments for layout.channel.
        post(layout, "announcements", "OPERATIONS BULLETIN",
                "**Official updates and maintenance notices live here.**\n\n"
                        + "Staff: include the version, change summary, whether client updates are required, and any real restart/maintenance window.\n\n"
                        + "Players: check " + layout.channel("downloads") + " for installation, " + layout.channel("server-status")
                        + " for current play state, and " + layout.channel("events") + " for organized sessions.\n\n"
                        + "Ask staff for the existing Announcements role if you want update alerts. This guide is not a scheduled maintenance announcement.");
        // The copy template sits in a fenced code block so members can paste it without Discord
        // formatting. The voice-routing sentences are literal text and have to be kept in step
        // with the actual routing by hand.
        post(layout, "squad-finder", "FIND YOUR NEXT SQUAD",
                "Copy and complete:\n```\nMinecraft name:\nTeam preference:\nClass/loadout:\nAvailable time + time zone:\nVoice: yes / no\nGoal: casual / objectives / testing\n```\n"
                        + "Keep squads small, choose a shared objective and bring complementary classes. Use the voice room named after your current map team. Optional linked players in Lobby voice route to their assigned squad when a match starts or they deploy. Everyone in the two managed squad rooms returns to Lobby at match end, including unlinked members. Other voice rooms stay untouched. Roles and voice routing do not choose your in-game team.");
        // A short panel that only points to squad-finder, help-and-questions and media through
        // layout.channel.
        post(layout, "general", "THE MESS HALL",
                "Introduce yourself, share a good match and meet your next squad.\n\nLooking for teammates? " + layout.channel("squad-finder") + ". Need technical help? " + layout.channel("help-and-questions") + ". Screenshots and clips belong in " + layout.channel("media") + ". Keep personal information private and rivalry friendly.");
        // Links map-workshop so design discussion is steered away from the media channel.
        post(layout, "media", "BATTLEFIELD HIGHLIGHTS",
                "Share clips, screenshots and build progress. Add the map, a short caption and any useful context.\n\nAsk other members before sharing recordings of them. Avoid exposed chat, tokens or private information. Map design discussion belongs in " + layout.channel("map-workshop") + ".");
        // The fenced template lists the fields a helper needs first. The text also states that no
        // ticket system exists, so adding one would call for rewording here.
        post(layout, "help-and-questions", "GET HELP FASTER",
                "Include:\n```\nMinecraft / Forge version:\nWarfare version:\nWhat you tried:\nExact error:\nScreenshot or sanitized log excerpt:\n```\n"
                        + "Connection trouble? Compare your version with the current download and keep all required dependencies. Reproducible gameplay bugs belong in " + layout.channel("bug-reports") + ".\n\n"
                        + "This channel is public. Contact staff privately for sensitive account or security concerns. No automated ticket system or guaranteed response time is implied.");
        // The fenced template comes first, followed by extra details asked for specific report
        // types such as stuck bots, bad spawns and map rendering.
        post(layout, "bug-reports", "USEFUL BUG REPORTS",
                "Copy this template:\n```\nWarfare version:\nMap and approximate coordinates:\nExpected behavior:\nActual behavior:\nSteps to reproduce:\nHow often it happens:\nRelevant screenshot / sanitized log:\n```\n"
                        + "For stuck bots: add terrain, door/water/block type and a short clip. For bad spawns: show the objective and nearby collision blocks. For map rendering: include client and server versions.\n\n"
                        + "Report vulnerabilities privately to existing staff. Remove passwords, tokens, IPs you do not own, and personal information from logs.");
        // Asks for the problem before the proposal; the fenced template mirrors that order.
        post(layout, "suggestions", "MAKE WARFARE BETTER",
                "Describe the problem first, then the proposed change and its effect on balance, performance or usability.\n```\nProblem:\nProposed improvement:\nWho benefits:\nTradeoffs:\nExample or screenshot:\n```\n"
                        + "Check existing discussion before repeating an idea. Reactions show interest; they are not a binding vote or promise of delivery.");
        // Built line by line with bullet characters. Each piece ends in a single or double line
        // break, which separates the bullets and the bold section headings.
        post(layout, "map-workshop", "BUILD A BETTER BATTLEFIELD",
                "**Help shape the next battlefield.**\n"
                        + "Share map ideas, builds, screenshots, clips and schematic previews. Rough sketches and early concepts are welcome.\n\n"
                        + "**Give your submission some context**\n"
                        + "• Map name or working title, setting and inspiration.\n"
                        + "• An overhead view or layout sketch showing routes and objectives.\n"
                        + "• Cover, sightlines, objective spacing, spawn safety and vehicle access.\n"
                        + "• Screenshots or a short walkthrough showing what makes the layout interesting.\n"
                        + "• What kind of feedback you want.\n\n"
                        + "**Share work fairly**\n"
                        + "Credit builders and reference material. If you share a schematic preview, describe its scale and intended use, and confirm you have permission to share the work.\n\n"
                        + "**Give useful feedback**\n"
                        + "Explain which routes feel clear, where cover is missing, or how an objective could play better. Suggest a concrete improvement and keep criticism constructive.\n\n"
                        + "A submission starts a community discussion; it does not guarantee publication. Build together, learn from feedback and keep sharing progress.");
        // The template asks organizers for session details. The closing sentence says this bot
        // schedules no events, which stays true only while nothing here posts them.
        post(layout, "events", "PLAN A PLAY SESSION",
                "Organizers: post only confirmed plans and include:\n```\nSession name:\nDate, time and time zone:\nExpected duration:\nCasual / objective play / playtest:\nJoining instructions:\nOrganizer:\n```\n"
                        + "Use " + layout.channel("squad-finder") + " for teammates. Ask staff for the existing Playtest Alerts role for testing announcements. No events are automatically scheduled by this bot.");
        // Private guidance for staff roles. It lists the release and map-publication checks as
        // plain sentences rather than a template.
        post(layout, "staff-operations", "STAFF OPERATIONS",
                "**Private coordination for existing Owner, Admin, Moderator and Developer roles.**\n\n"
                        + "Record operational decisions, assign report follow-ups and coordinate real maintenance notices. Keep sensitive user reports private.\n\n"
                        + "Before a release: validate the mod, announce client requirements, upload safely, then restart only with authorization. The public download reflects the running server version.\n\n"
                        + "Before map publication: test zone radii, objective Y, spawn clearance and bot routes. Explicitly save the intended template. Never assume an automatic terrain backup exists.\n\n"
                        + "Do not post bot tokens, passwords or admin secrets here. Discord staff roles do not automatically confer Minecraft operator privileges.");
        // Names the checks a playtest should cover. Sessions are routed to events and bug-reports
        // through layout.channel.
        post(layout, "playtest-planning", "PLAYTEST BRIEFING",
                "**Existing Playtester and staff roles coordinate here.**\n\n"
                        + "Choose a build, map, test window and focused checklist. Good checks include bot navigation, objective distribution, safe insertion, loadout persistence, drone behavior and terrain-map delivery.\n\n"
                        + "Use precise observations: version, location, expected result, actual result and reproduction steps. Publish non-sensitive reproducible bugs in " + layout.channel("bug-reports") + ".\n\n"
                        + "Staff may announce confirmed sessions in " + layout.channel("events") + " using the existing Playtest Alerts role. Access does not automatically grant game administration.");
    }

    private static String download(DiscordLayout layout)
    {
        // Returns layout.downloadLink unchanged, giving the downloads panel a single place to
        // build its link.
        return layout.downloadLink();
    }

    /**
     * Every panel goes through here. DiscordLayout.message receives the channel name along with
     * the title and body, and layout.panel places the result in that channel. Exceptions pass
     * straight up to publish.
     */
    private static void post(DiscordLayout layout, String channel, String title, String body) throws Exception
    {
        layout.panel(channel, DiscordLayout.message(title, body, channel));
    }

    /**
     * A private constructor, because the class has only static members and is not meant to be
     * instantiated.
     */
    private DiscordCommunityContent()
    {
    }
}
