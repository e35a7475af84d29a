/*
 * What the app is told about a page element: its control kind (the codes of
 * MXRecordingData.controlTypeToString, 17 for none), name, value and centre.
 */
(function () {
	if (window.mxUtility) return;
	var ROLES = {button: 0, textbox: 1, radio: 2, checkbox: 3, combobox: 4, tree: 5, list: 6, listitem: 7,
		treeitem: 8, menu: 9, menuitem: 9, option: 10, tab: 11, link: 13, img: 14};
	var NONE = 17, TEXT = 12;

	window.mxUtility = {
		ctrlType: function (el) {
			var tag = el.tagName.toLowerCase(), type = (el.getAttribute("type") || "").toLowerCase();
			var role = el.getAttribute("role");
			if (role && ROLES.hasOwnProperty(role)) return ROLES[role];
			if (tag === "input") {
				if (/^(button|submit|reset|image)$/.test(type)) return 0;
				if (type === "radio") return 2;
				if (type === "checkbox") return 3;
				return 1;
			}
			var kinds = {button: 0, textarea: 1, select: 4, ul: 6, ol: 6, li: 7, option: 10, a: 13, img: 14,
				label: TEXT, p: TEXT, span: TEXT, h1: TEXT, h2: TEXT, h3: TEXT, h4: TEXT, h5: TEXT, h6: TEXT};
			return kinds.hasOwnProperty(tag) ? kinds[tag] : NONE;
		},

		/* The element a touch on node is about: its nearest control, else its nearest text, else itself. */
		control: function (node) {
			var el = node.nodeType === 1 ? node : node.parentElement, text = null;
			for (var e = el; e && e.nodeType === 1; e = e.parentElement) {
				var kind = this.ctrlType(e);
				if (kind !== NONE && kind !== TEXT) return e;
				if (kind === TEXT && !text) text = e;
			}
			return text || el;
		},

		name: function (el) {
			var tag = el.tagName.toLowerCase(), type = (el.getAttribute("type") || "").toLowerCase();
			var text;
			if (tag === "input" && /^(button|submit|reset)$/.test(type)) text = el.value;
			else text = el.getAttribute("aria-label") || (el.labels && el.labels.length ? el.labels[0].textContent : null)
				|| el.getAttribute("alt") || el.getAttribute("title")
				|| (/^(input|textarea|select)$/.test(tag) ? el.getAttribute("placeholder") || el.name || el.id : el.textContent);
			return text ? String(text).replace(/\s+/g, " ").trim().substring(0, 50) : "";
		},

		value: function (el) {
			var tag = el.tagName.toLowerCase();
			if (el.type === "checkbox" || el.type === "radio") return String(el.checked);
			if (tag === "select") return el.selectedIndex >= 0 ? el.options[el.selectedIndex].text : "";
			if (tag === "input" || tag === "textarea") return el.value;
			return "";
		},

		center: function (el) {
			var r = el.getBoundingClientRect();
			return {clientX: Math.round(r.left + r.width / 2), clientY: Math.round(r.top + r.height / 2)};
		}
	};
})();
