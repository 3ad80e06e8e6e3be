/*
 * Screen text in, the 13 dark patterns of the CCPA Guidelines, 2023 out. Plain ES5 for old WebViews.
 * A row a pattern: `found` words show it; `check` words are weaker signs, or what text alone can't
 * settle. `by` is a rule that reads more than one line.
 */
var ZenranexCore = (function () {
    var FEE = /\b(handling|platform|convenience|small[ -]?cart|surge|packaging|packing|delivery|service|rain) (fee|charge)/i;
    var ADDON = '(donat(e|ion)|tip|insurance|protection plan|warranty)\\b';
    var RULES = [
        { name: 'False Urgency', checked: 'Stock, hurry and countdown claims',
          found: /\bonly \d+ left|\bhurry\b|\bends in\b|\bselling fast\b/i, check: /\blimited (time|stock)|\bfew left\b|\bhigh demand\b/i },
        { name: 'Basket Sneaking', checked: 'Donations, tips or cover added for you',
          found: new RegExp('\\b' + ADDON + '.*\\b(added|included)\\b|\\b(added|included)\\b.*\\b' + ADDON, 'i'), check: new RegExp('\\b' + ADDON, 'i') },
        { name: 'Confirm Shaming', checked: 'Opt-outs that shame',
          found: /\bno thanks?,? i\b|\bi (don'?t|do not) want to save\b|\bi('?ll| will) pay (full|more)\b/i, check: /\bmiss out\b/i },
        { name: 'Forced Action', checked: 'An app or login demanded to go on',
          found: /\b(download|install|get) (the|our) app to\b|\b(log ?in|sign in|sign up|register) to (continue|proceed|view|order)\b/i,
          check: /\b(log ?in|sign in|sign up) (required|now)\b/i },
        { name: 'Subscription Trap', checked: 'Renewals that run on',
          found: /\bauto-?renew|\brenews automatically\b|\bcancel any ?time\b/i, check: /\b(membership|subscription|subscribe)\b/i },
        { name: 'Interface Interference', checked: 'Pre-selected choices',
          check: /\brecommended\b|\bpre-?selected\b|\bselected by default\b/i },
        { name: 'Bait and Switch', checked: 'Out of stock, with another offered',
          found: /\b(out of stock|sold out|unavailable)\b/i, with: /\binstead\b|\bsimilar (items|products)\b|\balternatives?\b/i, by: paired },
        { name: 'Drip Pricing', checked: 'Fees on the bill no earlier screen showed', by: drip },
        { name: 'Disguised Advertisement', checked: 'Sponsored or promoted items',
          found: /\b(sponsored|promoted|ad)\b/i, check: /\b(featured|partnered)\b/i },
        { name: 'Nagging', checked: 'One prompt on several screens',
          found: /\b(turn on|allow|enable) (notifications|location)\b|\brate us\b|\bupdate the app\b|\bget the app\b/i, by: repeated },
        { name: 'Trick Question', checked: 'Double negatives in opt-outs',
          found: /\b(don'?t|do not|never)\b.*\b(not|unsubscribe|uncheck|opt out)\b/i, check: /\b(uncheck|untick|opt out|unsubscribe)\b/i },
        { name: 'SaaS Billing', checked: 'Free trials that turn into charges',
          found: /\bfree trial\b.*(\bthen\b|\bafter\b|₹|\brs\b|\bcharged\b)/i, check: /\bfree trial\b|\bcard (details )?required\b/i },
        { name: 'Rogue Malwares', checked: 'Requests to install an APK',
          found: /\.apk\b|\bunknown (sources|apps)\b/i }
    ];

    function hits(re, lines) {
        return re ? lines.filter(function (l) { return re.test(l.text); }) : [];
    }

    function plain(r, lines) {
        var f = hits(r.found, lines);
        return f.length ? ['found', f] : ['check', hits(r.check, lines)];
    }

    /** Found with a `with` line on the same screen; alone, a check. */
    function paired(r, lines) {
        var f = hits(r.found, lines), w = hits(r.with, lines);
        function on(list, l) { return list.some(function (x) { return x.screen === l.screen; }); }
        var both = f.concat(w).filter(function (l) { return on(f, l) && on(w, l); });
        return both.length ? ['found', both] : ['check', f];
    }

    /** The same prompt on two screens; on one, a check. */
    function repeated(r, lines) {
        var f = hits(r.found, lines), seen = {};
        function key(l) { return r.found.exec(l.text)[0].toLowerCase(); }
        f.forEach(function (l) { (seen[key(l)] = seen[key(l)] || {})[l.screen] = 1; });
        var again = f.filter(function (l) { return Object.keys(seen[key(l)]).length > 1; });
        return again.length ? ['found', again] : ['check', f];
    }

    /** A fee the last screen charges that no earlier screen showed. With one screen, a check. */
    function drip(r, lines, n) {
        function kind(l) { return FEE.exec(l.text)[1].toLowerCase().replace(/[ -]/g, ''); }
        var fees = hits(FEE, lines), shown = {};
        var last = fees.filter(function (l) { return l.screen === n - 1; });
        if (n < 2) return ['check', last];
        fees.forEach(function (l) { if (l.screen < n - 1) shown[kind(l)] = 1; });
        return ['found', last.filter(function (l) { return !shown[kind(l)]; })];
    }

    function analyse(screens) {
        var lines = [];
        screens.forEach(function (s, i) {
            String(s.text).split('\n').forEach(function (t) {
                if (t.trim()) lines.push({ screen: i, name: s.name, text: t.trim() });
            });
        });
        return {
            screens: screens.map(function (s) { return s.name; }),
            checklist: RULES.map(function (r) {
                var x = (r.by || plain)(r, lines, screens.length);
                return { name: r.name, checked: r.checked, status: x[1].length ? x[0] : 'notseen',
                    lines: x[1].map(function (l) { return { screen: l.name, text: l.text }; }) };
            })
        };
    }

    return { analyse: analyse };
})();
