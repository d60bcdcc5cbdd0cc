// End-to-end tests: the built plugin in a real CraftBukkit 1.8.8 server, driven by mineflayer bots.
const { test, before, after } = require('node:test')
const assert = require('node:assert')
const fs = require('fs')
const os = require('os')
const path = require('path')
const net = require('net')
const { spawn } = require('child_process')
const mineflayer = require('mineflayer')

const craftbukkit = path.join(os.homedir(), '.m2/repository/com/github/azbh111/craftbukkit-1.8.8/R/craftbukkit-1.8.8-R.jar')
const target = path.join(__dirname, '../target')
const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'dse-'))
const config = path.join(dir, 'plugins/Datenschutzerklaerung/config.yml')
let server, port

const sleep = ms => new Promise(r => setTimeout(r, ms))

async function until (check, ms = 20000) {
	for (const end = Date.now() + ms; !check(); await sleep(100)) {
		if (Date.now() > end) throw new Error('timed out waiting for ' + check)
	}
}

async function start () {
	server = spawn('java', ['-cp', craftbukkit, 'org.bukkit.craftbukkit.Main', '--nojline', '-o', 'false', '-h', '127.0.0.1', '-p', port], { cwd: dir })
	server.log = ''
	server.stdout.on('data', d => { server.log += d })
	await until(() => server.log.includes('Done ('), 180000)
}

async function stop () {
	if (server.exitCode !== null) return
	server.stdin.write('stop\n')
	await new Promise(r => server.on('exit', r))
}

async function join (username) {
	const bot = mineflayer.createBot({ host: '127.0.0.1', port, username, version: '1.8.8', auth: 'offline' })
	bot.messages = []
	bot.on('message', m => bot.messages.push(m.toString()))
	bot.on('spawn', () => { bot.spawned = true })
	bot.on('windowOpen', w => { bot.menu = w })
	bot.on('windowClose', () => { bot.menu = null })
	bot.on('kicked', r => { bot.kick = JSON.parse(r) })
	bot.on('error', () => {})
	await until(() => bot.spawned)
	return bot
}

const said = (bot, text) => until(() => bot.messages.some(m => m.includes(text)))
const accept = async bot => { await until(() => bot.menu); bot.clickWindow(2, 0, 0).catch(() => {}); await said(bot, 'erfolgreich akzeptiert') }

before(async () => {
	port = await new Promise(r => { const s = net.createServer().listen(0, '127.0.0.1', () => { const p = s.address().port; s.close(() => r(p)) }) })
	fs.mkdirSync(path.join(dir, 'plugins'))
	const jar = fs.readdirSync(target).find(f => f.endsWith('.jar'))
	fs.copyFileSync(path.join(target, jar), path.join(dir, 'plugins', jar))
	fs.writeFileSync(path.join(dir, 'eula.txt'), 'eula=true\n')
	fs.writeFileSync(path.join(dir, 'server.properties'), 'level-type=FLAT\n')
	await start()
})

after(async () => {
	await stop()
	fs.rmSync(dir, { recursive: true, force: true })
})

test('enable writes the defaults once and keeps edited values', async () => {
	let yml = fs.readFileSync(config, 'utf8')
	assert.match(yml, /^Datenschutzerklaerung: '&bHier mehr lesen: https:\/\/example.com\/%n%&aLine1%n%.*%n%&8Line6'$/m)
	assert.match(yml, /^GuiName: §bDatenschutzerklärung$/m)
	assert.match(yml, /^ {2}InvClose: '&cDu musst/m)
	assert.match(yml, /^ {2}Deny: '&cDu musst/m)
	assert.match(yml, /^Registered:\n- None$/m)
	await stop()
	yml = yml.replace(/^GuiName: .*$/m, "GuiName: '&eDSGVO'").replace(/^ {2}Deny: [^]*?(?=^Registered)/m, "  Deny: '&4Abgelehnt%n%Tschüss'\n")
	fs.writeFileSync(config, yml)
	await start()
	assert.strictEqual(fs.readFileSync(config, 'utf8'), yml)
})

test('join opens the menu for players who have not accepted', async () => {
	const bot = await join('Neuling')
	bot.on('itemDrop', () => { bot.dropped = true })
	await until(() => bot.menu)
	const { menu } = bot
	assert.strictEqual(JSON.parse(menu.title), '§eDSGVO')
	assert.strictEqual(menu.inventoryStart, 9)
	const slots = menu.slots.slice(0, 9).map(s => [s.name, s.metadata])
	const pane = ['stained_glass_pane', 15]
	assert.deepStrictEqual(slots, [pane, pane, ['stained_hardened_clay', 5], pane, ['stained_hardened_clay', 3], pane, ['stained_hardened_clay', 14], pane, pane])
	const lore = menu.slots[4].nbt.value.display.value.Lore.value.value
	assert.deepStrictEqual(lore.slice(0, 2), ['§bHier mehr lesen: https://example.com/', '§aLine1'])
	assert.strictEqual(lore.length, 7)
	bot.clickWindow(0, 0, 0).catch(() => {})
	bot._client.write('window_click', { windowId: menu.id, slot: -999, mouseButton: 0, action: 1, mode: 0, item: { blockId: -1 } })
	await sleep(3000)
	assert.strictEqual(bot.kick, undefined)
	assert.strictEqual(bot.menu, menu)
	assert.strictEqual(bot.dropped, undefined)
	bot.quit()
})

test('accept registers the player, closes the menu and keeps them online', async () => {
	let bot = await join('Annehmer')
	await accept(bot)
	const yml = fs.readFileSync(config, 'utf8')
	assert.match(yml, new RegExp(`^Registered:\\n- ${bot._client.uuid}$`, 'm'))
	await sleep(3000)
	assert.strictEqual(bot.menu, null)
	assert.strictEqual(bot.kick, undefined)
	bot.quit()
	bot = await join('Annehmer')
	await sleep(3000)
	assert.strictEqual(bot.menu, undefined)
	bot.quit()
})

test('deny kicks with KickMessages.Deny', async () => {
	const bot = await join('Ablehner')
	await until(() => bot.menu)
	bot.clickWindow(6, 0, 0).catch(() => {})
	await until(() => bot.kick)
	assert.strictEqual(bot.kick, '§4Abgelehnt\nTschüss')
})

test('closing the menu kicks a second later with KickMessages.InvClose', async () => {
	const bot = await join('Schliesser')
	await until(() => bot.menu)
	bot.closeWindow(bot.menu)
	const closed = Date.now()
	await until(() => bot.kick)
	assert.ok(Date.now() - closed > 500)
	assert.strictEqual(bot.kick, '§cDu musst die Datenschutzerklärung akzeptieren\num auf diesem Server spielen zu können!')
})

test('/removeagree needs the permission, an online registered player, and kicks them', async () => {
	const admin = await join('Admin')
	await accept(admin)
	admin.chat('/removeagree Admin')
	await said(admin, 'Das darfst du nicht!')
	server.stdin.write('op Admin\n')
	await until(() => server.log.includes('Opped Admin'))
	admin.chat('/removeagree')
	await said(admin, 'Du musst einen Spielernamen eingeben!')
	admin.chat('/removeagree Niemand')
	await said(admin, 'nur Spieler die online sind')
	const player = await join('Spieler')
	admin.chat('/removeagree Spieler')
	await said(admin, 'Spieler hat die Datenschutzerklärung nicht akzeptiert!')
	await accept(player)
	assert.ok(fs.readFileSync(config, 'utf8').includes(player._client.uuid))
	admin.chat('/removeagree Spieler')
	await said(admin, 'wurde gekickt!')
	await said(admin, 'Datenschutzerklärung erneut akzeptieren!')
	await until(() => player.kick)
	assert.ok(!fs.readFileSync(config, 'utf8').includes(player._client.uuid))
	admin.quit()
})
