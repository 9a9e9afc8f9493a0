// Stand-in for the desktop UI framework: the page side of the bridge to the Java view.
window.zd = (function () {
    // A missing element (already removed) gets a detached one, so later statements still run.
    function $(id) { return document.getElementById(id) || document.createElement('div'); }
    // Posts the data and the value of every input on the page (as v.<id>).
    function post(path, data) {
        var body = new URLSearchParams(data);
        document.querySelectorAll('input[id]').forEach(function (e) { body.append('v.' + e.id, e.value); });
        fetch(path, {method: 'POST', body: body});
    }
    // Long poll: the first line is the next index, then each statement as "LENGTH TEXT".
    function poll(from) {
        fetch('/js?from=' + from).then(function (r) { return r.ok ? r.text() : Promise.reject(r); }).then(function (t) {
            for (var i = t.indexOf('\n') + 1, n; i < t.length; i += n) {
                var sp = t.indexOf(' ', i);
                n = +t.slice(i, sp);
                i = sp + 1;
                try { (0, eval)(t.slice(i, i + n)); } catch (e) { console.error(e, t.slice(i, i + n)); }
            }
            poll(+t.slice(0, t.indexOf('\n')));
        }).catch(function () { setTimeout(function () { poll(from); }, 1000); });
    }
    return {
        poll: poll,
        add: function (tag, id, parentId) {
            var e = document.getElementById(id), p = parentId == null ? document.body : $(parentId);
            if (e) e.remove();
            e = document.createElement(tag);
            e.id = id;
            p.appendChild(e);
        },
        cls: function (id, name, on) { $(id).classList.toggle(name, on); },
        show: function (id, on) { $(id).style.display = on ? '' : 'none'; },
        html: function (id, html) { $(id).innerHTML = html; },
        style: function (id, p, v) { $(id).style.setProperty(p, v); },
        attr: function (id, n, v) { $(id).setAttribute(n, v); },
        focus: function (id) { $(id).focus(); },
        val: function (id, v) { $(id).value = v; },
        disable: function (id, on) { $(id).disabled = on; },
        remove: function (id) { $(id).remove(); },
        listen: function (id, type) {
            $(id).addEventListener(type, function (evt) { post('/event', {id: id, type: type, key: evt.key || ''}); });
        },
        on: function (id, type, fn) { $(id).addEventListener(type, fn); },
        call: function (fn) { post('/call', {fn: fn}); }
    };
})();
if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', function () { zd.poll(0); });
} else {
    zd.poll(0);
}
