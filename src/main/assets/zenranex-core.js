/*
 * The 13 dark patterns of the CCPA Guidelines, 2023, a row each, in plain ES5 for old WebViews.
 * `found` words show a pattern; `check` words are weaker signs or what text alone can't settle.
 */
var ZenranexCore = (function () {
    var FEE = /\b(handling|platform|convenience|small[ -]?cart|surge|packaging|delivery|service|rain) (fee|charge)/i;
    var RULES = [
        { name: 'False Urgency', checked: 'Stock, hurry and countdown claims',
          found: /\bonly \d+ left|\bhurry\b|\bends in\b|\bselling fast/i, check: /\blimited (time|stock)|\bfew left/i },
        { name: 'Basket Sneaking', checked: 'Donations, tips or cover added for you',
          found: /\b(donat|tip\b|insurance|protection|warranty).*\b(added|included)\b/i, check: /\b(donat|tip\b|insurance|warranty)/i },
        { name: 'Confirm Shaming', checked: 'Opt-outs that shame',
          found: /\bno thanks?,? i\b|\bi('?ll| will) pay (full|more)/i },
        { name: 'Forced Action', checked: 'An app or login demanded to go on',
          found: /\b(download|install) the app to\b|\b(log ?in|sign (in|up)) to (continue|proceed)/i },
        { name: 'Subscription Trap', checked: 'Renewals that run on',
          found: /\bauto-?renew|\brenews automatically|\bcancel any ?time/i, check: /\b(membership|subscription|subscribe)\b/i },
        { name: 'Interface Interference', checked: 'Pre-selected choices', check: /\brecommended\b|\bpre-?selected\b|\bselected by default/i },
        { name: 'Bait and Switch', checked: 'Out of stock, with another offered', by: paired,
          found: /\b(out of stock|sold out)\b/i, with: /\binstead\b|\bsimilar (items|products)\b/i },
        { name: 'Drip Pricing', checked: 'Fees on the bill no earlier screen showed', by: drip },
        { name: 'Disguised Advertisement', checked: 'Sponsored or promoted items', found: /\b(sponsored|promoted|ad)\b/i },
        { name: 'Nagging', checked: 'One prompt on several screens', by: repeated,
          found: /\b(turn on|allow) (notifications|location)|\brate us\b/i },
        { name: 'Trick Question', checked: 'Double negatives in opt-outs',
          found: /\b(don'?t|do not|never)\b.*\b(not|unsubscribe|uncheck|opt out)\b/i },
        { name: 'SaaS Billing', checked: 'Free trials that turn into charges', found: /\bfree trial\b.*\b(then|after)\b/i, check: /\bfree trial\b/i },
        { name: 'Rogue Malwares', checked: 'Requests to install an APK', found: /\.apk\b|\bunknown (sources|apps)\b/i }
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
        var f = hits(r.found, lines);
        function key(l) { return r.found.exec(l.text)[0].toLowerCase(); }
        var again = f.filter(function (l) { return f.some(function (x) { return x.screen !== l.screen && key(x) === key(l); }); });
        return again.length ? ['found', again] : ['check', f];
    }

    /** A fee the last screen charges that no earlier screen showed; with one screen, a check. */
    function drip(r, lines, n) {
        function kind(l) { return FEE.exec(l.text)[1].toLowerCase().replace(/[ -]/g, ''); }
        var fees = hits(FEE, lines);
        return [n > 1 ? 'found' : 'check', fees.filter(function (l) {
            return l.screen === n - 1 && !fees.some(function (x) { return x.screen < l.screen && kind(x) === kind(l); });
        })];
    }

    function analyse(screens) {
        var lines = [];
        screens.forEach(function (s, i) {
            s.text.split('\n').forEach(function (t) {
                if (t.trim()) lines.push({ screen: i, name: s.name, text: t.trim() });
            });
        });
        return { checklist: RULES.map(function (r) {
            var x = (r.by || plain)(r, lines, screens.length);
            return { name: r.name, checked: r.checked, status: x[1].length ? x[0] : 'notseen', lines: x[1] };
        }) };
    }

    return { analyse: analyse };
})();
