// Log table from /api/v1/logs (each page comes oldest first; shown newest first); "Older" loads the page
// before the smallest id shown.
var minId = null;

function load(older) {
  var f = byId('f');
  var levels = [];
  f.querySelectorAll('input[name=lv]:checked').forEach(function (c) { levels.push(c.value); });
  var out = byId('out');
  out.className = '';
  if (!older) { byId('rows').textContent = ''; minId = null; }
  if (!levels.length) { out.textContent = 'Choose at least one level.'; return; }
  var p = { levels: levels.join(','), search: f.elements.search.value };
  if (older && minId !== null) p.beforeid = minId;
  out.textContent = 'Loading...';
  api('/api/v1/logs', p).then(function (r) {
    r.logs.slice().reverse().forEach(function (l) {
      var tr = row([l.id, l.dteCre, l.level, l.tag, l.msg, l.throwable]);
      tr.className = 'lv' + l.level;
      byId('rows').appendChild(tr);
      if (minId === null || l.id < minId) minId = l.id;
    });
    var n = r.logs.length;
    out.textContent = older && !n ? 'No older entries.' : n + (older ? ' older' : '') + ' entries loaded.';
  }, showErr('out'));
}

byId('f').onsubmit = function (ev) { ev.preventDefault(); load(false); };
byId('older').onclick = function () { load(true); };
load(false);
