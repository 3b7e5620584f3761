/*
 * Static text tables of the game: menu labels, chapter and weapon names, stage goals, the
 * pre-level and ending pages, the hint and dialog texts, and the level file GameCanvas loads.
 * GameCanvas only reads these arrays. An entry that is the literal "X" is a marker compared by
 * reference (!= "X"): in panelHints it means "no hint here" and in the keyword tables "nothing to
 * draw red", so it must stay the literal "X" and must not be built at run time.
 */
public final class TextResources {
	private TextResources() {
	}

	// ---- Main menu (state 2). One row per menu cursor value; the cursor wraps at a fixed
	// count, so each array has exactly that many rows.

	/**
	 * Page 0 (menuPage 0), rows 0..4: game modes page, help (state 3), settings (state 10),
	 * about (state 4), save and exit.
	 */
	public static final String[] mainMenu = {
		"开始游戏",
		"游戏帮助",
		"游戏设置",
		"关于游戏",
		"退出游戏"
	};

	/** Page 1 (menuPage 1), rows 0..2: story page, timed chapter mode (1), challenge (2). */
	public static final String[] modeMenu = {
		"剧情模式",
		"限时模式",
		"挑战模式"
	};

	/**
	 * One-line marquee above the selected page-1 row, [mainMenuCursor] 0..2. It scrolls through a
	 * 200 px window, so each entry is at most 16 characters.
	 */
	public static final String[] modeInfo = {
		"新手推荐：按剧情依次完成四个章节",
		"选择已开启的章节，限时完成任务",
		"消灭不断出现的敌人，中弹即结束"
	};

	/**
	 * Drawn in red at the same place as modeInfo[0] (row 0 only). It is the start of that text,
	 * so the red characters cover the same white ones exactly.
	 */
	public static final String[] modeNotice = {
		"新手推荐"
	};

	/** Page 2 (menuPage 2), rows 0..1: new story game, continue the saved story. */
	public static final String[] storyMenu = {
		"新的游戏",
		"继续游戏"
	};

	/**
	 * Pause menu (sub-state 16, a 96 px frame), rows 0..4: resume, mission hint (35), controls
	 * (15), settings (24), save and return to the main menu.
	 */
	public static final String[] pauseMenu = {
		"继续游戏",
		"任务提示",
		"操作说明",
		"游戏设置",
		"保存退出"
	};

	// ---- Chapter and weapon lists (state 6)

	/**
	 * [weaponIndex] 0..2. Drawn as one line between the arrows (at most 15 characters) and
	 * wrapped again below the picture as the description.
	 */
	public static final String[] weaponNames = {
		"标准狙击枪：伤害较低",
		"改良狙击枪：伤害中等",
		"重型狙击枪：伤害最高"
	};

	/** [chapterCursor] 0..3, shown for an opened chapter in the 80 px box of the chapter list. */
	public static final String[] chapterNames = {
		"第一章\n清除目标\n限时120秒",
		"第二章\n掩护同伴\n限时300秒",
		"第三章\n消灭守敌\n限时180秒",
		"第四章\n击毙首领\n限时120秒"
	};

	/** [0] only: shown on entering the chapter list, until the chapter name replaces it. */
	public static final String[] tipTexts = {
		"请选择关卡"
	};

	// ---- Story pages. One entry every 50 ticks; the screen leaves when the page index reaches
	// length - 1, so the last entry of each sequence is never shown. Portraits are drawn on fixed
	// pages (state 31: stage 1 pages 5..18, stage 2 pages 5..13, stage 3 pages 1..6; state 32:
	// stage 1 pages 0..4, stage 2 pages 0..3, stage 3 pages 0..5), so each sequence has a text
	// for every such page.

	/** Before a chapter (state 31), [stage 0..3][page]; page 0 is drawn in yellow. */
	public static final String[][] stageTexts = {
		{
			"第一章\n清除目标",
			"任务：开镜消灭五名目标，再消灭三名守卫。",
			"任务开始。"
		},
		{
			"第二章\n掩护同伴",
			"本章任务分为四步。",
			"第一步：消灭区域内的六名敌人。",
			"第二步：掩护同伴向右前进。",
			"第三步：开镜消灭五名敌人；第四步：掩护同伴返回。",
			"同伴会从左侧出发，向右前进。",
			"你在后方用狙击枪掩护。",
			"附近有敌人时，同伴会停下躲避。",
			"消灭附近的敌人，同伴才会继续前进。",
			"同伴停留太久，会有更多敌人赶来。",
			"赶来的敌人要尽快消灭，同伴才会前进。",
			"同伴到达右侧后，开镜消灭五名敌人。",
			"开镜时不要误伤人质，否则任务失败。",
			"消灭五名敌人后，同伴会返回左侧。",
			"继续掩护，直到同伴安全返回。",
			"同伴安全返回，本章即完成。",
			"危险值满了，任务就会失败。",
			"按3键回避，可以躲避攻击。",
			"祝你好运。",
			"任务开始。"
		},
		{
			"第三章\n消灭守敌",
			"本章任务分为两步。",
			"第一步：消灭区域内的七名敌人。",
			"第二步：消灭五名轮流出现的敌人。",
			"注意：距离太近的区域无法开镜。",
			"你负责在远处狙击。",
			"敌方首领在这一区域指挥。",
			"同伴提醒：注意隐蔽。",
			"首领身边的敌人会轮流出现。",
			"敌人出现时，瞄准后再射击。",
			"被敌人击中，危险值会增加。",
			"按3键回避，可以躲避攻击。",
			"子弹打完时，按*键更换弹夹。",
			"消灭全部敌人即可完成本章。",
			"任务开始。"
		},
		{
			"第四章\n击毙首领",
			"同伴提醒：本关无法开镜，也无法回避。",
			"你只能在战场上直接射击。",
			"敌方首领身边有五名护卫。",
			"先消灭五名护卫，首领才会出现。",
			"首领会来回走动并开枪。",
			"击毙首领即可完成全部任务。",
			"任务开始。"
		}
	};

	/**
	 * After a chapter (state 32), [stage 1..3][page]. Stage 0's ending is skipped by GameCanvas,
	 * so [0] is never read; it is kept so every stage index has a row.
	 */
	public static final String[][] endingTexts = {
		{
			"第一章任务完成。",
			"（第一章完）"
		},
		{
			"同伴已经安全返回。",
			"第二章任务完成。",
			"下一章：消灭守敌。",
			"请选择武器，准备下一章。",
			"在限时和挑战模式中获得积分，可以购买新武器。",
			"（第二章完）"
		},
		{
			"第三章任务完成。",
			"敌方首领仍未被消灭。",
			"下一章：击毙敌方首领。",
			"首领身边还有护卫。",
			"请选择武器，准备下一章。",
			"（第三章完）"
		},
		{
			"敌方首领已被击毙。",
			"第四章任务完成。",
			"四个章节已全部完成。",
			"限时模式中可以重玩每一章。",
			"挑战模式中可以比拼得分。",
			"积分可以用来购买新武器。",
			"（第四章完）"
		}
	};

	/** Final text after the last chapter (state 36), [page]. */
	public static final String[] finalTexts = {
		"全部任务完成，恭喜通关！",
		"可以在限时模式中重玩各章，\n也可以在挑战模式中挑战高分。",
		"感谢游玩！",
		"（完）"
	};

	// ---- Goals by [stage 0..3][stage2 0..4]. stage2 reaches 2 in stages 0, 2 and 3 and 4 in
	// stage 1; the other slots are not reached in play and hold the chapter goal.

	/**
	 * Hint of the mission panel (sub-state 30) in modes 1 and 2, wrapped at 192 px. "X" = no
	 * hint: only at [0][2], [2][2] and [3][2], where the panel shows the chapter result instead.
	 * [1][4] is the challenge hint (mode 2 always reads it; in mode 1 that slot shows the result
	 * and the wrapped text is not drawn).
	 */
	public static final String[][] panelHints = {
		{
			"开镜消灭五名目标。",
			"消灭三名守卫。",
			"X",
			"消灭全部目标和守卫。",
			"消灭全部目标和守卫。"
		},
		{
			"消灭区域内的六名敌人。",
			"掩护同伴向右前进。",
			"开镜消灭五名敌人，不要误伤人质。",
			"掩护同伴返回左侧。",
			"挑战模式：消灭不断出现的敌人，中弹一次即结束。"
		},
		{
			"消灭区域内的七名敌人。",
			"消灭五名轮流出现的敌人。",
			"X",
			"消灭全部敌人。",
			"消灭全部敌人。"
		},
		{
			"消灭五名护卫。",
			"击毙敌方首领。",
			"X",
			"击毙敌方首领。",
			"击毙敌方首领。"
		}
	};

	/**
	 * Mission hint of the pause menu (sub-state 35), wrapped at 220 px; mode 2 always reads
	 * [1][4]. No marker: every entry is drawn.
	 */
	public static final String[][] missionTexts = {
		{
			"开镜消灭五名目标。",
			"目标已清除，再消灭三名守卫。",
			"本章任务已完成。",
			"消灭全部目标和守卫。",
			"消灭全部目标和守卫。"
		},
		{
			"消灭区域内的六名敌人。",
			"掩护同伴向右前进。附近有敌人时，同伴会停下躲避。",
			"开镜消灭五名敌人，不要误伤人质。",
			"掩护同伴返回左侧。",
			"挑战模式：消灭不断出现的敌人，中弹一次即结束。"
		},
		{
			"消灭区域内的七名敌人。",
			"消灭五名轮流出现的敌人。",
			"本章任务已完成。",
			"消灭全部敌人。",
			"消灭全部敌人。"
		},
		{
			"消灭五名护卫，首领才会出现。",
			"击毙敌方首领。",
			"本章任务已完成。",
			"击毙敌方首领。",
			"击毙敌方首领。"
		}
	};

	// ---- Dialogs. Full-width characters only and no '\n': the red highlight is placed by
	// character count. A keyword entry lists the characters of its text to draw red, or is "X".

	/**
	 * openDialog(group, index) (dialog box, sub-state 10). [0][0..10] are the stage-0 tutorial
	 * steps; [0][11] is the scope hint opened on every scope load (introGroups / introIndexes).
	 * [1..3][0..4] are the goal reminders that a level-file "sg" script may open.
	 */
	public static final String[][] dialogTexts = {
		{
			"欢迎进入教学。按２、４、６、８键或方向键移动准星，准星停在敌人附近后，按１键开镜狙击，开镜后按５键射击。",
			"按１键进入开镜狙击模式。",
			"开镜后移动准星瞄准敌人，按５键射击。",
			"没有打中。把准星对准敌人后再射击。",
			"准星晃动时很难打中，等准星稳定后再射击。",
			"打中了身体。下次试着瞄准头部射击。",
			"一枪爆头！干得好。",
			"很好！继续消灭剩下的目标。",
			"子弹打完了，会自动更换弹夹。也可以随时按＊键更换。",
			"箭头所指是敌人的警觉值，越高敌人越危险。按３键回避可以降低。",
			"箭头所指是危险值，被击中会增加，满了任务失败。之后射击要消耗子弹。",
			"开镜时用方向键移动准星，按５键射击，按１键退出开镜。"
		},
		{
			"任务：消灭区域内的六名敌人。",
			"任务：掩护同伴向右前进。",
			"任务：开镜消灭五名敌人，不要误伤人质。",
			"任务：掩护同伴返回左侧。",
			"注意：附近有敌人时，同伴会停下躲避。"
		},
		{
			"任务：消灭区域内的七名敌人。",
			"任务：消灭五名轮流出现的敌人。",
			"注意：距离太近的区域无法开镜。",
			"注意：按３键回避可以躲避攻击。",
			"注意：子弹打完时按＊键更换弹夹。"
		},
		{
			"任务：消灭五名护卫。",
			"任务：击毙敌方首领。",
			"注意：本关无法开镜。",
			"注意：本关无法回避。",
			"注意：首领会来回走动并开枪。"
		}
	};

	/** Red characters for dialogTexts, same shape; "X" = no highlight. */
	public static final String[][] dialogKeywords = {
		{
			"２４６８１５",
			"１",
			"５",
			"X",
			"X",
			"头部",
			"X",
			"X",
			"＊",
			"３",
			"危险",
			"５１"
		},
		{
			"六",
			"右",
			"五误伤",
			"左",
			"X"
		},
		{
			"七",
			"五",
			"X",
			"３",
			"＊"
		},
		{
			"五",
			"首领",
			"X",
			"X",
			"X"
		}
	};

	/**
	 * loadPanelText(group, index): the mode-0 mission panel (sub-state 30), [stage][i].
	 * [0]: 0 phase 0 goal, 1 phase 1 goal, 2 chapter done, 3 failed.
	 * [1]: 0 phase 0 goal, 1 escort right, 2 escort arrived, 3 escort back, 4 chapter done,
	 * 5 failed. [2]: 0 phase 0 goal, 1 phase 1 goal, 2 chapter done.
	 * [3]: 0 chapter start, 1 chapter done, 2 failed, 3 no scope and no dodge here,
	 * 4 the chief appears. The failed entries sit under the failure picture, and [3][3] is reloaded
	 * on every tick while it is open (which rewinds it to its first page), so these fit one page.
	 */
	public static final String[][] panelTexts = {
		{
			"任务：开镜消灭五名目标。",
			"目标已清除。任务：再消灭三名守卫。",
			"守卫已全部消灭，本章任务完成！",
			"任务失败。"
		},
		{
			"任务：消灭区域内的六名敌人。",
			"任务：掩护同伴向右前进。附近有敌人时，同伴会停下躲避。",
			"同伴已到达右侧。任务：开镜消灭五名敌人，不要误伤人质。",
			"任务：掩护同伴返回左侧。",
			"同伴已安全返回，本章任务完成！",
			"任务失败。"
		},
		{
			"任务：消灭区域内的七名敌人。",
			"任务：消灭五名轮流出现的敌人。",
			"敌人已全部消灭，本章任务完成！"
		},
		{
			"任务：消灭首领身边的五名护卫。",
			"敌方首领已被击毙，全部任务完成！",
			"任务失败。",
			"注意：本关无法开镜，也无法回避。",
			"护卫已消灭，首领出现了。任务：击毙首领。"
		}
	};

	/** Red characters for panelTexts, same shape; "X" = no highlight. */
	public static final String[][] panelKeywords = {
		{
			"五",
			"三",
			"X",
			"X"
		},
		{
			"六",
			"右",
			"五误伤",
			"左",
			"X",
			"X"
		},
		{
			"七",
			"五",
			"X"
		},
		{
			"五",
			"X",
			"X",
			"开镜回避",
			"首领"
		}
	};

	/** The dialog opened on every scope load: openDialog(introGroups[0], introIndexes[0]). */
	public static final int[] introGroups = { 0 };
	public static final int[] introIndexes = { 11 };

	// ---- Level data, [0] only: loadLevel(levelFiles[0], levelImages[0]) for every stage.

	/** The level file (tile grid, collision and scripts). */
	public static final String[] levelFiles = { "/map/level.dat" };
	/** The image loadLevel loads with it; it must exist. */
	public static final String[] levelImages = { "/map/mb0.png" };
}
